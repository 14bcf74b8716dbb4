/*
 * Rewrites Application Load Balancer listener rules so that each one forwards to three weighted
 * target groups. modifyRule builds an ELBv2 client from the injected key, secret and region. It
 * then calls parseConfig to load the rule list from config/alb.json and sends one ModifyRule
 * request per entry, in file order. Requests are sent one at a time, so if a call throws, the
 * rules before it stay changed and the rules after it are not sent.
 */
package com.selvizo.yak.deploy.service;

import cn.hutool.core.io.FileUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.selvizo.yak.deploy.config.AlbConfiguration;
import com.selvizo.yak.deploy.config.AwsBaseConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.elasticloadbalancingv2.ElasticLoadBalancingV2Client;
import software.amazon.awssdk.services.elasticloadbalancingv2.model.Action;
import software.amazon.awssdk.services.elasticloadbalancingv2.model.ActionTypeEnum;
import software.amazon.awssdk.services.elasticloadbalancingv2.model.ForwardActionConfig;
import software.amazon.awssdk.services.elasticloadbalancingv2.model.ModifyRuleRequest;
import software.amazon.awssdk.services.elasticloadbalancingv2.model.ModifyRuleResponse;
import software.amazon.awssdk.services.elasticloadbalancingv2.model.TargetGroupTuple;

@Service
public class AwsAlbControlService {

    private final static Logger logger = LoggerFactory.getLogger(AwsAlbControlService.class);

    @Autowired
    private AwsBaseConfiguration awsBaseConfiguration;


    /**
     * The path is resolved against user.dir, so the tool must be started from the directory that
     * contains config/. Each array element is mapped to one AlbConfiguration by property name.
     */
    public List<AlbConfiguration> parseConfig() {
        String home = System.getProperty("user.dir");
        String json = FileUtil.readString(home + "/config/alb.json", "utf-8");
        JSONArray jsonArray = JSONUtil.parseArray(json);
        List<AlbConfiguration> albConfigurations = new ArrayList<>();
        jsonArray.forEach((item) -> {
            albConfigurations.add(JSONUtil.toBean((JSONObject) item, AlbConfiguration.class));
        });
        // An empty array stops the run here, so modifyRule cannot finish without sending at least
        // one request.
        if (albConfigurations.isEmpty()) {
            throw new RuntimeException("abl.json config error.");
        }
        return albConfigurations;
    }

    public void modifyRule(int pr, int dr, int all) {
        // The credentials are static and come from AwsBaseConfiguration rather than the SDK's
        // default provider chain.
        AwsBasicCredentials awsBasicCredentials = AwsBasicCredentials.create(awsBaseConfiguration.getAk(), awsBaseConfiguration.getSk());
        ElasticLoadBalancingV2Client elbv2Client = ElasticLoadBalancingV2Client.builder()
                .credentialsProvider(StaticCredentialsProvider.create(awsBasicCredentials))
                .region(Region.of(awsBaseConfiguration.getRegionId()))
                .build();
        // The try-with-resources block closes the client after the last rule, or as soon as
        // parsing or any request throws.
        try (elbv2Client) {
            List<AlbConfiguration> albConfigurations = parseConfig();
            for (AlbConfiguration albConfiguration : albConfigurations) {
                // ModifyRule replaces the rule's actions, so this single forward action becomes
                // the rule's whole action list. The weights are relative: with 90, 10 and 0, about
                // 90% of matched requests go to the pr group, 10% go to dr, and none go to all.
                ModifyRuleResponse modifyRule = elbv2Client.modifyRule(ModifyRuleRequest.builder()
                        .ruleArn(albConfiguration.getRuleArn())
                        .actions(Action.builder()
                                .type(ActionTypeEnum.FORWARD)
                                .forwardConfig(ForwardActionConfig.builder()
                                        .targetGroups(
                                                TargetGroupTuple.builder().targetGroupArn(albConfiguration.getPrTgArn()).weight(pr).build(),
                                                TargetGroupTuple.builder().targetGroupArn(albConfiguration.getDrTgArn()).weight(dr).build(),
                                                TargetGroupTuple.builder().targetGroupArn(albConfiguration.getAllTgArn()).weight(all).build()
                                        )
                                        .build()
                                ).build()
                        ).build());
                // The whole SDK response is logged, including the rule as it stands after the
                // update.
                logger.info("modify rule success:{}", modifyRule);
            }
        }
    }


}
