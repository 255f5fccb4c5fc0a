/*
 * Sends mail through a Spring JavaMailSenderImpl whose host, port and JavaMail properties are
 * fixed when the object is built. The constructors choose the SMTP setup, optionally by
 * SmtpServers, and store the test flag. sendMail then addresses a plain-text message to one of two
 * fixed recipient lists picked by that flag. sendMessageWithAttachment instead sends a multipart
 * message to recipients the caller supplies. Both methods use the same sender address.
 */
package common.helpers;

import common.enums.SmtpServers;

import java.io.File;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.springframework.core.io.FileSystemResource;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;

/**
 * Помощник по отправке почты
 */
public class MailHelper {
    /**
     * Configured by one constructor path and reused by every send call.
     */
    private JavaMailSenderImpl mailSender;
    /**
     * Must not be null when sendMail runs, since the if statement unboxes it.
     */
    private Boolean isTestApplication = false;
    /**
     * Recipients for production alerts; addressesToTest is used instead when the test flag is set.
     */
    private static String[] addressesTo = {
            "alerts.one@mail.example", "alerts.two@mail.example"
    };
    private static String[] addressesToTest = {
            "alerts.one@mail.example", "alerts.two@mail.example"
    };
    private static String addressFrom = "robot@sender.example";

    /**
     * The no-argument form sets an unauthenticated SMTP host, by default on port 25; the system
     * properties smtp.host and smtp.port override host and port here and for DOOH and GOOGLE.
     */
    public MailHelper() {
        mailSender = new JavaMailSenderImpl();
        mailSender.setHost(System.getProperty("smtp.host", "192.168.62.70"));
        // Integer.getInteger reads the system property as a decimal number, so -Dsmtp.port=2525
        // gives port 2525, and a missing or unparsable value gives 25.
        mailSender.setPort(Integer.getInteger("smtp.port", 25));

        Properties props = mailSender.getJavaMailProperties();
        props.put("mail.transport.protocol", "smtp");
        // With authentication off, no username or password is sent to the server.
        props.put("mail.smtp.auth", "false");
    }

    public MailHelper(Boolean isTestApplication) {
        // Reuses the default unauthenticated setup before storing the flag.
        this();
        this.isTestApplication = isTestApplication;
    }

    /**
     * serverType must not be null, since switching on a null enum throws NullPointerException.
     */
    public MailHelper(Boolean isTestApplication, SmtpServers serverType) {
        this.isTestApplication = isTestApplication;
        mailSender = new JavaMailSenderImpl();
        // The DOOH case mirrors the no-argument setup, and both cases read the smtp.host and
        // smtp.port properties, so either server can be redirected the same way.
        switch (serverType) {
            case DOOH: {
                mailSender.setHost(System.getProperty("smtp.host", "192.168.62.70"));
                mailSender.setPort(Integer.getInteger("smtp.port", 25));

                Properties props = mailSender.getJavaMailProperties();
                props.put("mail.transport.protocol", "smtp");
                props.put("mail.smtp.auth", "false");
                break;
            }
            case GOOGLE: {
                mailSender.setHost(System.getProperty("smtp.host", "smtp.gmail.com"));
                // Port 587 is paired with STARTTLS below, so the connection starts plain and is
                // upgraded to TLS before logging in with the username and password set next.
                mailSender.setPort(Integer.getInteger("smtp.port", 587));
                mailSender.setUsername("SMTP_USERNAME");
                mailSender.setPassword("SMTP_PASSWORD");
                Properties propsg = mailSender.getJavaMailProperties();
                propsg.put("mail.transport.protocol", "smtp");
                propsg.put("mail.smtp.auth", "true");
                propsg.put("mail.smtp.starttls.enable", "true");
                break;
            }
            default:
                break;
        }
    }

    /**
     * Отправляем письмо о ошибке
     *
     * @param msg
     */
    public void sendMail(String subject, String msg) {
        SimpleMailMessage message = new SimpleMailMessage();

        message.setFrom(addressFrom);

        // With the flag set, the subject gets a (test) suffix, so a subject of Billing becomes
        // Billing (test).
        if (isTestApplication) {
            message.setTo(addressesToTest);
            message.setSubject(subject + " (test)");
        } else {
            message.setTo(addressesTo);
            message.setSubject(subject);
        }

        message.setText(msg);
        // A send failure surfaces as Spring's unchecked MailException, which ExceptionHandler's
        // wrapper catches and logs.
        mailSender.send(message);
    }

    /**
     * The addressesTo parameter hides the static field of the same name, so only the caller's
     * recipients are used and the test flag has no effect here.
     */
    public void sendMessageWithAttachment(String subject, String msg, String fileName,
            String pathToAttachment, String[] addressesTo) throws MessagingException {
        MimeMessage message = mailSender.createMimeMessage();

        // The true argument makes the message multipart, which addAttachment requires; without it,
        // adding the file throws.
        MimeMessageHelper helper = new MimeMessageHelper(message, true);
        helper.setFrom(addressFrom);
        helper.setTo(addressesTo);
        helper.setSubject(subject);
        helper.setText(msg);
        // fileName is the name the recipient sees, while pathToAttachment locates the file on
        // disk.
        FileSystemResource file = new FileSystemResource(new File(pathToAttachment));
        helper.addAttachment(fileName, file);
        mailSender.send(message);
    }

}
