/*
 * Runs the HostApp test through JUnitCore from a main method so it can be started as a program.
 * Under Robolectric, a host activity creates two houses, writes their files, lists them, prints
 * the first house's hot spots and sends a test mail. An in-process GreenMail SMTP server receives
 * the mail. The exit status is 0 only when the test passed.
 */
package com.telveza.vrhouse.capture;

import android.app.Activity;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.telveza.vrhouse.capture.model.HotSpot;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import jakarta.mail.internet.MimeMessage;

/**
 * The README's example of a host app using VRHouse, run under Robolectric (the phone) with
 * GreenMail as the SMTP server at vrhouse.mail.host and vrhouse.mail.port:
 * mvn -B -q test-compile exec:exec@example
 */
public class HostAppExample {
    public static void main(String[] args) {
        // Failures print their stack traces, and any failure makes the process exit with 1.
        Result result = JUnitCore.runClasses(HostApp.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class HostApp {
        @Test
        public void run() throws Exception {
            // Both vrhouse.mail.port and vrhouse.mail.host must be set, because the port is read
            // as an Integer and unboxed for ServerSetup. Authentication is disabled so the sender
            // needs no account.
            GreenMail smtp = new GreenMail(new ServerSetup(Integer.getInteger("vrhouse.mail.port"),
                    System.getProperty("vrhouse.mail.host"), ServerSetup.PROTOCOL_SMTP))
                    .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
            smtp.start();
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();

            for (String name : new String[]{"Flat", "Villa"}) {
                String houseID = VRHouse.captureHouse(host, name); // opens the capture page on the new house
                HouseFiles.write(host, houseID, name, false);      // what the capture page stores
            }
            // The houses created above, in the order VRHouse lists them; the first house's data is
            // read next.
            List<String> houses = VRHouse.listLocalHouses(host);
            System.out.println("houses: " + houses);
            System.out.println("hot spots of " + houses.get(0) + ":");
            for (HotSpot spot : VRHouse.getHouseData(host, houses.get(0)).HotSpots) {
                System.out.println("  " + spot.Name + "  " + spot.ImagePath);
            }

            VRHouse.sendEmailTest("VR House example", "houses: " + houses);
            long deadline = System.currentTimeMillis() + 20000; // the mail goes out on its own thread
            while (smtp.getReceivedMessages().length < 6 && System.currentTimeMillis() < deadline) Thread.sleep(50);
            // Polling ends at six messages or after 20 seconds. If none arrived, reading the first
            // message fails with an index error.
            MimeMessage mail = smtp.getReceivedMessages()[0];
            System.out.println("mail received by " + mail.getAllRecipients()[0] + ": " + mail.getSubject()
                    + " / " + GreenMailUtil.getBody(mail).trim());
            smtp.stop();
        }
    }
}
