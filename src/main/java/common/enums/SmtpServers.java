/*
 * Names the SMTP setups that MailHelper can configure its mail sender for.
 */
package common.enums;

public enum  SmtpServers {
    DOOH,
    GOOGLE
}
