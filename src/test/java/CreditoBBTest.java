import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.gargoylesoftware.htmlunit.javascript.JavaScriptEngine;
import com.gargoylesoftware.htmlunit.util.Cookie;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the jobs of CreditoBB against the stand-in portal in stubs/, which these tests start.
 */
public class CreditoBBTest {

    /**
     * Set once in startPortal and destroyed in stopPortal, so every test in the class shares one
     * server.
     */
    static Process portal;

    @BeforeClass
    public static void startPortal() throws Exception {
        portal = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/PortalStandIn.java")
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // waits until the stand-in accepts connections, at most 30 seconds
        for (int tries = 0; ; tries++) {
            // A successful connect only shows the port is open; the socket is closed at once and
            // startup continues.
            try (Socket socket = new Socket("127.0.0.1", 443)) {
                return;
            } catch (IOException e) {
                // After 301 failed connects with 100 ms sleeps between them, the last IOException
                // is rethrown and the whole class fails.
                if (tries == 300) { throw e; }
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopPortal() {
        portal.destroy();
    }

    /**
     * printed runs the job and returns what it printed to System.out
     */
    static String printed(Runnable job) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer before it is read.
        System.setOut(new PrintStream(buffer, true));
        try {
            job.run();
        } finally {
            // Restoring in finally keeps later tests printing to the console even when the job
            // throws.
            System.setOut(out);
        }
        return buffer.toString();
    }

    // the printed text without tags, so that a result row reads "name value"
    static String text(String printed) {
        // For example, "<td>comboLinhaCreditoSemConvenio</td><td>584</td>" becomes "
        // comboLinhaCreditoSemConvenio 584 ", because each tag turns into a space and runs of
        // whitespace collapse to one.
        return printed.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ");
    }

    // the shared client as a new start of the program has it: no cookies, and a script engine in
    // place of the one that a job's webClient.close() shut down, which would not load a form's post
    static void newStart() {
        CreditoBB.webClient.getCookieManager().clearCookies();
        CreditoBB.webClient.setJavaScriptEngine(new JavaScriptEngine(CreditoBB.webClient));
    }

    // logs the shared client in afresh and copies its cookies as main does
    static Map<String, String> login() {
        newStart();
        CreditoBB.doLogin();
        Map<String, String> cookies = new HashMap<String, String>();
        // Only names and values are kept. If two cookies share a name, the last one seen wins.
        for (Cookie tempck : CreditoBB.webClient.getCookieManager().getCookies()) {
            cookies.put(tempck.getName(), tempck.getValue());
        }
        return cookies;
    }

    @Test
    public void mainLogsInAnalysesThenPrintsThePage() {
        newStart();
        String first = printed(() -> CreditoBB.main(new String[0]));
        int result = first.indexOf("123.456.789-00");
        // The full output is the failure message. The order checks that the login line comes
        // first, the CPF result follows, and any "Error" appears only after it.
        assertTrue(first, first.startsWith("Logging in...") && result > 0 && first.indexOf("Error") > result);
        assertTrue(first, text(first).contains("comboLinhaCreditoSemConvenio 584"));

        // the session is still open: no login, and the pre-analysis form's text is printed
        String second = printed(() -> CreditoBB.main(new String[0]));
        assertFalse(second, second.contains("Logging in..."));
        assertTrue(second, second.startsWith("Pre-analise de intervenientes"));
    }

    @Test
    public void doLoginOpensASession() {
        assertFalse(login().isEmpty());
        assertTrue(CreditoBB.loadForm().asText().startsWith("Pre-analise de intervenientes"));
    }

    @Test
    public void doAnalysePrintsTheResult() {
        login();
        // The assertion runs inside the lambda, so the job's return value is checked while its
        // output is still being captured.
        String printed = text(printed(() -> assertNotNull(CreditoBB.doAnalyse())));
        // The spaces around each pair match whole tokens, so "584" cannot match inside a longer
        // value.
        assertTrue(printed, printed.contains(" criterioPesquisaRadio 1 ")
                && printed.contains(" selecaoInclusaoProponenteAIcpfBuscaCliente 123.456.789-00 ")
                && printed.contains(" comboTipoInterveniente 1 ")
                && printed.contains(" comboLinhaCreditoSemConvenio 584 "));
    }

    @Test
    public void doPostPrintsTheResult() {
        login();
        String printed = text(printed(() -> assertNotNull(CreditoBB.doPost())));
        assertTrue(printed, printed.contains(" rendaBrutaFamiliar 8.000,00 valorImovel 200.000,00"
                + " valorFinancimentoPreSac_Financiamento 50.000,00 ")
                && printed.contains(" prazoAnalisePreSac 300 comboUfMaisSac SP municipioDadosPresac 86900 "));
    }

    @Test
    public void doJsoupPostPrintsTheResultOnlyInTheSession() {
        Map<String, String> cookies = login();
        String printed = printed(() -> CreditoBB.doJsoupPost(cookies));
        assertTrue(printed, printed.contains("cpfInformado1 123.456.789-00 ")
                && printed.contains(" rendaBrutaFamiliar 8.000,00 ") && printed.contains(" municipioDadosPresac 86900"));
        assertTrue(printed(() -> CreditoBB.doJsoupPost(new HashMap<String, String>())).startsWith("Error"));
    }

    @Test
    public void doJsoupAnalysePrintsTheResult() {
        Map<String, String> cookies = login();
        String printed = printed(() -> CreditoBB.doJsoupAnalyse(cookies));
        assertTrue(printed, printed.contains(" selecaoInclusaoProponenteAIcpfBuscaCliente 123.456.789-00 ")
                && printed.contains(" comboLinhaCreditoSemConvenio 475"));
    }

    @Test
    public void convertStreamToStringAndCheckElement() {
        assertEquals("linha 1\nlinha 2\n", CreditoBB.convertStreamToString(new ByteArrayInputStream("linha 1\nlinha 2\n".getBytes())));
        // An empty stream yields an empty string rather than null.
        assertEquals("", CreditoBB.convertStreamToString(new ByteArrayInputStream(new byte[0])));

        Document doc = Jsoup.parse("<p id=\"cpf\"></p>");
        CreditoBB.checkElement("cpf", doc.getElementById("cpf"));
        try {
            // getElementById returns null for an absent id, and checkElement is expected to throw
            // with the name in its message.
            CreditoBB.checkElement("renda", doc.getElementById("renda"));
            fail("no exception for a missing element");
        } catch (RuntimeException e) {
            assertEquals("Unable to find renda", e.getMessage());
        }
    }
}
