// Stand-in for the AWS Elastic Load Balancing v2 API, for runs and tests on this machine; it is
// not AWS. It serves the one call deploy-util makes, ModifyRule, over the Query protocol on
// loopback, answers it from the request itself and refuses what the service refuses for it.
// Start: java stubs/ElbStub.java PORT
package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ElbStub {

    private static final String NS = "http://elasticloadbalancing.amazonaws.com/doc/2015-12-01/";
    private static final String ACTION = "Actions.member.1.";
    private static final String GROUP = ACTION + "ForwardConfig.TargetGroups.member.";

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("ELBv2 stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ElbStub::handle);
        server.start();
        return server;
    }

    /**
     * Unlike AWS, which rejects requests whose signature or credentials do not check out, this
     * stub never looks at the Authorization header, so any key pair works.
     */
    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
        }
        int status = 200;
        String body;
        try {
            body = modifyRule(form);
        } catch (IllegalArgumentException e) {
            status = 400;
            body = "<ErrorResponse xmlns=\"" + NS + "\"><Error><Type>Sender</Type><Code>ValidationError</Code><Message>"
                    + xml(e.getMessage()) + "</Message></Error><RequestId>" + UUID.randomUUID() + "</RequestId></ErrorResponse>";
        }
        byte[] bytes = body.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static String modifyRule(Map<String, String> form) {
        // Any other action gets ValidationError here, where AWS answers with InvalidAction.
        if (!"ModifyRule".equals(form.get("Action"))) {
            throw new IllegalArgumentException("Only ModifyRule is served here");
        }
        String rule = form.get("RuleArn");
        StringBuilder groups = new StringBuilder();
        List<String> shares = new ArrayList<>();
        // Only the first action is read; AWS would apply every Actions.member entry.
        for (int i = 1; form.containsKey(GROUP + i + ".TargetGroupArn") || form.containsKey(GROUP + i + ".Weight"); i++) {
            String arn = form.get(GROUP + i + ".TargetGroupArn");
            int weight = Integer.parseInt(form.getOrDefault(GROUP + i + ".Weight", "1"));
            if (arn == null) {
                throw new IllegalArgumentException("A target group ARN must be specified");
            }
            if (weight < 0 || weight > 999) {
                throw new IllegalArgumentException("Weight " + weight + " is outside 0 to 999");
            }
            groups.append("<member><TargetGroupArn>").append(xml(arn)).append("</TargetGroupArn><Weight>")
                    .append(weight).append("</Weight></member>");
            shares.add(arn + "=" + weight);
        }
        System.out.println("modified " + rule + ": " + String.join(", ", shares));
        // The real response also carries Priority, Conditions and IsDefault for the rule; this one
        // returns only its ARN and the forward action.
        return "<ModifyRuleResponse xmlns=\"" + NS + "\"><ModifyRuleResult><Rules><member><RuleArn>" + xml(rule)
                + "</RuleArn><Actions><member><Type>" + xml(form.get(ACTION + "Type")) + "</Type><ForwardConfig><TargetGroups>"
                + groups + "</TargetGroups></ForwardConfig></member></Actions></member></Rules></ModifyRuleResult>"
                + "<ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata></ModifyRuleResponse>";
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;");
    }
}
