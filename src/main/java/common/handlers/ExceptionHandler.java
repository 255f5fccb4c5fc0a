/*
 * Reports errors to a logger and as alerts by mail and to Slack, building each channel's helper at
 * construction from the application name, logger and test flag. Each Handle overload logs first,
 * then sends a mail and then a Slack message. Each send goes through a private wrapper that
 * catches and logs any Throwable, so a failure in one channel does not stop the next from being
 * tried. The mail carries the fuller text, including the stack trace when an exception is given.
 */
package common.handlers;

import common.enums.SmtpServers;
import common.helpers.MailHelper;
import common.helpers.SlackHelper;
import common.helpers.TelegramHelper;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.Logger;

public class ExceptionHandler {
	private TelegramHelper telegramHelper;
	private SlackHelper slackHelper;
	private MailHelper mailHelper;
	private String appName;
	private Logger logger;
    /**
     * Must not be null, because MailHelper unboxes it whenever it sends mail.
     */
    private Boolean isTestApplication;
    /**
     * Left null by the three-argument constructor, whose MailHelper then uses its default host
     * setup.
     */
    private SmtpServers serverName;
	
	public ExceptionHandler(String appName, Logger logger, Boolean isTestApplication) {
		this.appName = appName;
		this.logger = logger;
		this.isTestApplication = isTestApplication;

		this.telegramHelper = new TelegramHelper(this.appName, this.logger);
		this.slackHelper = new SlackHelper(this.appName, this.logger, this.isTestApplication);
        this.mailHelper = new MailHelper(this.isTestApplication);
	}

    /**
     * serverName selects the MailHelper's SMTP host, port and authentication instead of the
     * default setup.
     */
    public ExceptionHandler(String appName, Logger logger, Boolean isTestApplication, SmtpServers serverName) {
        this.appName = appName;
        this.logger = logger;
        this.isTestApplication = isTestApplication;
        this.serverName = serverName;

        this.telegramHelper = new TelegramHelper(this.appName, this.logger);
        this.slackHelper = new SlackHelper(this.appName, this.logger, this.isTestApplication);
        this.mailHelper = new MailHelper(this.isTestApplication, this.serverName);
    }

	/**
	 * e must not be null, since its toString is called while building both texts. The mail gets
	 * the exception's string form plus the full stack trace, and Slack gets only the string form
	 * and the message, with lines joined by CRLF.
	 */
	public void Handle(String message, Throwable e) {
        logger.error(message, e);
        SendMailWithErrorMessage(message + "\r\n" + e.toString() + "\r\n" + ExceptionUtils.getStackTrace(e));
        SendSlackMessage(message + "\r\n" + e.toString() + "\r\n" + e.getMessage());
 	}
	
	public void Handle(Throwable e) {
        logger.error(e);
        logger.error(ExceptionUtils.getStackTrace(e));
        SendMailWithErrorMessage(ExceptionUtils.getStackTrace(e));
        // Falls back to toString when the exception has no message, so Slack is not sent a null
        // message.
        SendSlackMessage(e.getMessage() != null ? e.getMessage() : e.toString());
	}
	
	public void Handle(String message) {
		logger.error(message);
        SendMailWithErrorMessage(message);
        SendSlackMessage(message);
	}

    /**
     * Catching Throwable here keeps a mail failure from stopping the Slack message that Handle
     * sends next.
     */
    private void SendMailWithErrorMessage(String message) {
        try {
            mailHelper.sendMail(appName, message);
        } catch (Throwable ex) {
            logger.error(ex);
        }
    }

    private void SendTelegramMessage(String message) {
        try {
            telegramHelper.SendMessage(message);
        } catch (Throwable ex) {
            logger.error(ex);
        }
    }

    private void SendSlackMessage(String message) {
        try {
            slackHelper.sendMessage(message);
        } catch (Throwable ex) {
            logger.error(ex);
        }
    }

    /**
     * Gives callers the same MailHelper, for example to send attachments with this handler's SMTP
     * setup.
     */
    public MailHelper getMailHelper() {
        return mailHelper;
    }
}
