/*
 * Holds one element of the JSON array in config/alb.json: a listener rule and the three target
 * groups that the rule forwards to with separate weights.
 */
package com.selvizo.yak.deploy.config;

public class AlbConfiguration {

    /**
     * The JSON keys are mapped onto these properties by name, so renaming a field or setter means
     * renaming the key in alb.json.
     */
    private String ruleArn;
    private String prTgArn;
    private String drTgArn;
    private String allTgArn;

    public String getRuleArn() {
        return ruleArn;
    }

    public void setRuleArn(String ruleArn) {
        this.ruleArn = ruleArn;
    }

    public String getPrTgArn() {
        return prTgArn;
    }

    public void setPrTgArn(String prTgArn) {
        this.prTgArn = prTgArn;
    }

    public String getDrTgArn() {
        return drTgArn;
    }

    public void setDrTgArn(String drTgArn) {
        this.drTgArn = drTgArn;
    }

    public String getAllTgArn() {
        return allTgArn;
    }

    public void setAllTgArn(String allTgArn) {
        this.allTgArn = allTgArn;
    }
}
