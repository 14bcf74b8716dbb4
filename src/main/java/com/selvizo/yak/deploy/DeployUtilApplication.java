/*
 * Starts the Spring context, which picks up the command-line runner that reweights the load
 * balancer rules.
 */
package com.selvizo.yak.deploy;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class DeployUtilApplication {

    public static void main(String[] args) {
        SpringApplication.run(DeployUtilApplication.class, args);
    }

}
