/*
 * Checks the notification library end to end against local fakes: GreenMail stands in for the SMTP
 * server, and an in-process HTTP server records each Slack and Telegram POST. The start step
 * points the system properties at both fakes before any helper reads them. The reset step clears
 * what earlier tests received and restores the default status and SMTP port. Each test then
 * inspects the received mail and the recorded posts.
 */
package common;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.*;
import com.sun.net.httpserver.HttpServer;
import common.enums.SmtpServers;
import common.handlers.ExceptionHandler;
import common.helpers.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.mail.internet.*;
import org.apache.log4j.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class ReportingTest {
    /**
     * A dynamic port avoids clashes, which is why the port is copied into smtp.port rather than
     * fixed.
     */
    static GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
    static HttpServer http;
    /**
     * Each entry is the request URI, a space and the raw body; the list is thread-safe because
     * server threads append while test code reads.
     */
    static List<String> posts = new CopyOnWriteArrayList<>();
    /**
     * The status every fake HTTP answer returns; tests set it to 500 to make HttpHelper throw.
     */
    static int status;
    /**
     * Each test gets its own writer, so the log assertions only see that test's output.
     */
    StringWriter log = new StringWriter();
    Logger logger = Logger.getLogger("test");

    @BeforeAll
    static void start() throws IOException {
        greenMail.start();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Records the call and answers with an empty body (length -1) so the client's
        // getResponseCode returns promptly.
        http.createContext("/", exchange -> {
            posts.add(exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        http.start();
        String url = "http://127.0.0.1:" + http.getAddress().getPort();
        System.setProperty("slack.webhook.url", url + "/slack");
        System.setProperty("telegram.api.url", url);
        System.setProperty("smtp.host", "127.0.0.1");
    }

    @BeforeEach
    void reset() throws Exception {
        greenMail.purgeEmailFromAllMailboxes();
        posts.clear();
        status = 200;
        // Set before every test because failingNotificationsAreOnlyLogged points smtp.port at a
        // dead port.
        System.setProperty("smtp.port", "" + greenMail.getSmtp().getPort());
        // The "test" logger is shared across instances, so the previous test's appender must go
        // before this test's writer is attached.
        logger.removeAllAppenders();
        logger.addAppender(new WriterAppender(new SimpleLayout(), log));
    }

    MimeMessage onlyMail() throws Exception {
        MimeMessage[] mails = greenMail.getReceivedMessages();
        // Two messages for one send, because GreenMail stores one copy per recipient and the alert
        // mail goes to two addresses.
        assertEquals(2, mails.length);
        assertEquals("[alerts.one@mail.example, alerts.two@mail.example]", Arrays.toString(mails[0].getAllRecipients()));
        return mails[0];
    }

    @Test
    void slackAndTelegramPostEscapedTextAndThrowOnErrorAnswers() throws Exception {
        new SlackHelper("App", logger, true).sendMessage("say \"hi\"\n\tat C:\\x");
        new TelegramHelper("App", logger).SendMessage("a&b c");
        // The Slack body keeps quotes, newline, tab and backslash escaped inside the JSON string,
        // and the Telegram form shows ':' as %3A, ' ' as + and '&' as %26.
        assertEquals(List.of("/slack {\"text\": \"App (test): say \\\"hi\\\"\\n\\tat C:\\\\x\"}",
                "/botTELEGRAM_BOT_TOKEN/sendMessage chat_id=TELEGRAM_CHAT_ID&text=App%3A+a%26b+c"), posts);
        status = 500;
        // With the status at 500, the post must throw rather than return quietly.
        assertThrows(IOException.class, () -> new SlackHelper("App", logger, false).sendMessage("x"));
    }

    @Test
    void handleMessageAndExceptionMailsStackTraceAndPostsToSlack() throws Exception {
        new ExceptionHandler("App", logger, true).Handle("Job failed", new IllegalStateException("bad"));
        MimeMessage mail = onlyMail();
        assertEquals("App (test)", mail.getSubject());
        // The mail body is the message, CRLF, the exception's toString, CRLF, then stack frames
        // that include this test class.
        assertTrue(GreenMailUtil.getBody(mail).matches("(?s)Job failed\r\njava.lang.IllegalStateException: bad\r\n.*\tat common.ReportingTest.*"));
        // The Slack text carries the same first two lines but ends with the exception's message
        // instead of stack frames.
        assertTrue(posts.get(0).contains("Job failed\\r\\njava.lang.IllegalStateException: bad\\r\\nbad"));
    }

    @Test
    void handleThrowableFallsBackToToStringAndHandleStringSendsMessage() throws Exception {
        ExceptionHandler handler = new ExceptionHandler("App", logger, true);
        handler.Handle(new NullPointerException());
        assertTrue(GreenMailUtil.getBody(onlyMail()).contains("\tat common.ReportingTest"));
        // A NullPointerException made with no message shows up in Slack through its toString, the
        // class name.
        assertTrue(posts.get(0).endsWith("App (test): java.lang.NullPointerException\"}"));
        greenMail.purgeEmailFromAllMailboxes();
        handler.Handle("Disk full");
        // A plain string handled this way arrives as the bare message, with no trace added.
        assertEquals("Disk full", GreenMailUtil.getBody(onlyMail()));
        assertTrue(posts.get(1).endsWith("App (test): Disk full\"}"));
    }

    @Test
    void failingNotificationsAreOnlyLogged() throws Exception {
        // Binding port 0 and then closing the socket yields a port with no listener, so the SMTP
        // connection fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("smtp.port", "" + closed.getLocalPort());
        }
        status = 500;
        new ExceptionHandler("App", logger, true).Handle("Job failed");
        // Handle must not throw here; both the mail failure and the HTTP 500 are expected only in
        // the log.
        assertTrue(log.toString().contains("MailSendException"));
        assertTrue(log.toString().contains("HTTP 500"));
    }

    @Test
    void smtpServersSelectAuthentication() throws Exception {
        // Creates the GreenMail account these credentials log in to, so both authenticated server
        // choices can deliver locally.
        greenMail.setUser("SMTP_USERNAME", "SMTP_PASSWORD");
        new ExceptionHandler("App", logger, true, SmtpServers.GOOGLE).Handle("Via Google");
        assertEquals("Via Google", GreenMailUtil.getBody(onlyMail()));
        greenMail.purgeEmailFromAllMailboxes();
        new ExceptionHandler("App", logger, true, SmtpServers.DOOH).Handle("Via DOOH");
        assertEquals("Via DOOH", GreenMailUtil.getBody(onlyMail()));
    }

    @Test
    void productionMailGoesToProductionAddressesWithoutTestMark() throws Exception {
        MailHelper production = new MailHelper(false);
        // Built between the first helper's construction and its send, so the check also covers a
        // later helper leaving the earlier one's subject untouched.
        new MailHelper(true, SmtpServers.GOOGLE);
        production.sendMail("App", "Text");
        assertEquals("App", onlyMail().getSubject());
    }

    @Test
    void attachmentGoesToGivenAddresses(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("data.csv"), "a;b");
        new ExceptionHandler("App", logger, true).getMailHelper()
                .sendMessageWithAttachment("Report", "See file", "report.csv", file.toString(), new String[] {"ops@mail.example"});
        MimeMessage[] mails = greenMail.getReceivedMessages();
        assertEquals(1, mails.length);
        assertEquals("ops@mail.example", mails[0].getAllRecipients()[0].toString());
        // Part 0 is the text and part 1 the file; its name is the given "report.csv", not the
        // on-disk "data.csv".
        var part = ((MimeMultipart) mails[0].getContent()).getBodyPart(1);
        assertEquals("report.csv", part.getFileName());
        assertEquals("a;b", GreenMailUtil.getBody(part));
    }
}
