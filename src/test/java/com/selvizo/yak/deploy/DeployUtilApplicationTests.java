/*
 * Boots the full Spring context with dummy AWS settings, aims the AWS client at a local ElbStub
 * and runs ApplicationRunner against a config/alb.json that each test writes first. The stub
 * prints one "modified" line per accepted call, so the tests check what was sent by reading
 * captured stdout.
 */
package com.selvizo.yak.deploy;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatExceptionOfType;
import static org.assertj.core.api.Assertions.assertThatRuntimeException;

import com.selvizo.yak.deploy.runner.ApplicationRunner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

import software.amazon.awssdk.services.elasticloadbalancingv2.model.ElasticLoadBalancingV2Exception;
import stubs.ElbStub;

@SpringBootTest(properties = {"aws.ak=test", "aws.sk=test", "aws.region-id=us-east-1"})
@ExtendWith(OutputCaptureExtension.class)
class DeployUtilApplicationTests {

    @TempDir
    static Path dir;

    @Autowired
    private ApplicationRunner runner;

    @BeforeAll
    static void pointAtStandIn() throws IOException {
        // Port 0 takes any free port; the server is never stopped and lasts as long as the test
        // JVM.
        System.setProperty("aws.endpointUrl", "http://127.0.0.1:" + ElbStub.start(0).getAddress().getPort());
        // Makes the temp dir the user.dir working directory, under which config() writes
        // config/alb.json.
        System.setProperty("user.dir", dir.toString());
        Files.createDirectories(dir.resolve("config"));
    }

    private static void config(String... rules) throws IOException {
        Files.writeString(dir.resolve("config/alb.json"), "[" + String.join(",", rules) + "]");
    }

    // rule("a") yields target groups a-pr, a-dr and a-all, which the stub echoes in its output
    // line.
    private static String rule(String name) {
        return "{\"ruleArn\":\"" + name + "\",\"prTgArn\":\"" + name + "-pr\",\"drTgArn\":\"" + name
                + "-dr\",\"allTgArn\":\"" + name + "-all\"}";
    }

    @Test
    void shiftsEachRuleInFileOrder(CapturedOutput output) throws IOException {
        config(rule("a"), rule("b"));
        // The weights go to pr, dr and all in that order, as the expected line shows.
        runner.run("1", "1", "2");
        String out = output.getOut();
        // A missing line gives index -1 and fails isNotNegative; the comparison then proves that a
        // was sent before b.
        assertThat(out.indexOf("modified a: a-pr=1, a-dr=1, a-all=2"))
                .isNotNegative()
                .isLessThan(out.indexOf("modified b: b-pr=1, b-dr=1, b-all=2"));
    }

    @Test
    void badArgumentsSendNothing(CapturedOutput output) throws IOException {
        config(rule("c"));
        // Two arguments only print the count message, and a non-number throws; the output check
        // shows that neither call reached the stub.
        runner.run("1", "2");
        assertThatExceptionOfType(NumberFormatException.class).isThrownBy(() -> runner.run("1", "x", "2"));
        assertThat(output.getOut()).contains("the params count muse be 3").doesNotContain("modified c");
    }

    @Test
    void emptyConfigThrows() throws IOException {
        config();
        assertThatRuntimeException().isThrownBy(() -> runner.run("1", "1", "2")).withMessage("abl.json config error.");
    }

    @Test
    void refusedRuleStopsTheLoop(CapturedOutput output) throws IOException {
        // Rule e lacks drTgArn, which the stub refuses with a 400 ValidationError that the client
        // raises as ElasticLoadBalancingV2Exception.
        config(rule("d"), "{\"ruleArn\":\"e\",\"prTgArn\":\"e-pr\",\"allTgArn\":\"e-all\"}", rule("f"));
        assertThatExceptionOfType(ElasticLoadBalancingV2Exception.class).isThrownBy(() -> runner.run("1", "1", "2"));
        assertThat(output.getOut()).contains("modified d").doesNotContain("modified e").doesNotContain("modified f");
    }
}
