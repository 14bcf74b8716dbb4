/*
 * Reads three integer weights from the command line once the context has started. It then passes
 * them to the ALB service, which applies the same three weights to every rule listed in the config
 * file.
 */
package com.selvizo.yak.deploy.runner;

import com.selvizo.yak.deploy.service.AwsAlbControlService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Service;

@Service
public class ApplicationRunner implements CommandLineRunner {

    private final static Logger logger = LoggerFactory.getLogger(ApplicationRunner.class);

    @Autowired
    private AwsAlbControlService awsAlbControlService;

    @Override
    public void run(String... args) {
        // With any other argument count it only logs, so no rule is changed.
        if (args.length != 3) {
            logger.error("param length error. the params count muse be 3.");
            return;
        }
        // The order is pr, dr, all. A non-numeric argument throws NumberFormatException here,
        // before any AWS call is made.
        int pr = Integer.parseInt(args[0]);
        int dr = Integer.parseInt(args[1]);
        int all = Integer.parseInt(args[2]);
        awsAlbControlService.modifyRule(pr, dr, all);
    }

}
