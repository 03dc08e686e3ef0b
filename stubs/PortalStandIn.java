// Stand-in for the credit portal, not the bank's service: it serves the pages that CreditoBB
// reads, on 127.0.0.1:443, so that every step of the program can run on this machine. It knows
// none of the bank's credit rules; a result table only lists back the fields that were posted.
// Start it from the project's root with: java stubs/PortalStandIn.java
// CreditoBB reaches it under the portal's name with -Djdk.net.hosts.file=stubs/hosts.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PortalStandIn {

    static final String HOST = "portaldecredito.bb.com.br";
    static final char[] PASSWORD = "changeit".toCharArray();

    // session ids handed out by the login form
    static final Set<String> sessions = ConcurrentHashMap.newKeySet();

    static final String ERROR_PAGE = "<html><body><p>Error: no session, please log in.</p></body></html>";

    static final String LOGIN_PAGE = "<html><body>"
            + "<a id=\"cForInd_478:cComInd_8KQ\" href=\"/login.bb\">Acesso ao portal</a>"
            + "<form name=\"loginForm\" method=\"post\" action=\"/login.bb\">"
            + "<input type=\"text\" name=\"loginForm:cDecChaveJUsuario:identificacaoUsuario\">"
            + "<input type=\"password\" name=\"loginForm:cDecSenhaChaveJUsuario:senhaUsuario\">"
            + "<input type=\"submit\" value=\"ENTRAR\">"
            + "</form></body></html>";

    // Posts the form's fields (the checked radio only) to the page's own address and puts the
    // answer into the page, as the portal's Analisar button does.
    static final String ANALYSE_SCRIPT = "<script>"
            + "function analisar(f) {"
            + " var q = [];"
            + " for (var i = 0; i < f.elements.length; i++) {"
            + "  var e = f.elements[i];"
            + "  if (!e.name || (e.type == 'radio' && !e.checked)) continue;"
            + "  q.push(encodeURIComponent(e.name) + '=' + encodeURIComponent(e.value));"
            + " }"
            + " var x = new XMLHttpRequest();"
            + " x.open('POST', location.pathname, true);"
            + " x.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');"
            + " x.onreadystatechange = function() {"
            + "  if (x.readyState == 4) document.getElementById('resultado').innerHTML = x.responseText;"
            + " };"
            + " x.send(q.join('&'));"
            + "}</script>";

    static final String ANALYSE_PAGE = page("Analise de intervenientes", "buscaAnaliseInterv",
            radio("buscaAnaliseInterv:j_id36:criterioPesquisaRadio", "0")
            + radio("buscaAnaliseInterv:j_id36:criterioPesquisaRadio", "1")
            + input("buscaAnaliseInterv:selecaoInclusaoProponenteAIcpfBuscaClienteDecorate:selecaoInclusaoProponenteAIcpfBuscaCliente")
            + input("buscaAnaliseInterv:cDecPidpp_808AnaliseInterv:comboTipoInterveniente")
            + select("buscaAnaliseInterv:cDecPidpp_808:comboLinhaCreditoSemConvenio", "475", "584"));

    static final String PRE_ANALYSE_PAGE = page("Pre-analise de intervenientes", "buscaAnaliseIntervPreSAC",
            input("buscaAnaliseIntervPreSAC:idDecoretaCPFinformado1:cpfInformado1")
            + input("buscaAnaliseIntervPreSAC:idDecoretaCPFinformado2:cpfInformado2")
            + input("buscaAnaliseIntervPreSAC:idDecoretaCPFinformado3:cpfInformado3")
            + select("buscaAnaliseIntervPreSAC:cDecPidpp_808:comboLinhaCreditoSemConvenio", "584")
            + input("buscaAnaliseIntervPreSAC:cDecPidpp_808998:rendaBrutaFamiliar")
            + input("buscaAnaliseIntervPreSAC:cDecPidpp_8089988877:valorImovel")
            + input("buscaAnaliseIntervPreSAC:cDecPidpp_808998_Financiamento:valorFinancimentoPreSac_Financiamento")
            + input("buscaAnaliseIntervPreSAC:cDecPidpp_8089988877_Compromisso:valorCompromisso")
            + input("buscaAnaliseIntervPreSAC:cDecPidpp_8089988877_MediaCredito:mediaCreditoRotativo")
            + select("buscaAnaliseIntervPreSAC:cDecPai_6JHIMOB_TipoImovel:tipoImovelIMOB_SacMais", "1")
            + select("buscaAnaliseIntervPreSAC:cDecPai_P63IMOB_Sist_Amort:sistemaReposicaoSacMais", "1")
            + input("buscaAnaliseIntervPreSAC:cDecPidpp_8089988877_PrazoSacMais:prazoAnalisePreSac")
            + select("buscaAnaliseIntervPreSAC:ufMaisSac:comboUfMaisSac", "SP")
            + select("buscaAnaliseIntervPreSAC:municipioPreSacMais:municipioDadosPresac", "86900"));

    public static void main(String[] args) throws Exception {

        File keys = new File("portal-standin.p12");
        File trust = new File("jssecacerts");
        boolean newKey = !keys.exists();

        // self-signed key for the portal's name, made once
        if (newKey) {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-alias", "portal", "-keyalg", "RSA", "-validity", "3650",
                    "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST,
                    "-keystore", keys.getPath(), "-storetype", "PKCS12",
                    "-storepass", String.valueOf(PASSWORD)).inheritIO().start();
            if (keytool.waitFor() != 0) { throw new IllegalStateException("keytool failed"); }
        }

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) { keyStore.load(in, PASSWORD); }

        // the trust store that CreditoBB.main names; JKS, so it can be read without a password
        if (newKey || !trust.exists()) {
            KeyStore trustStore = KeyStore.getInstance("JKS");
            trustStore.load(null, null);
            trustStore.setCertificateEntry("portal", keyStore.getCertificate("portal"));
            try (FileOutputStream out = new FileOutputStream(trust)) { trustStore.store(out, PASSWORD); }
        }

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/login.bb", PortalStandIn::login);
        server.createContext("/pages/verificacoesPrevias/analiseIntervenientes.bb", ex -> form(ex, ANALYSE_PAGE));
        server.createContext("/pages/verificacoesPrevias/analiseIntervenientesPreSAC.bb", ex -> form(ex, PRE_ANALYSE_PAGE));
        server.start();
        System.out.println("Credit portal stand-in listening on https://" + HOST + ":443");
    }

    /**
     * login answers the login page, and opens a session for a post with a user and a password
     */
    static void login(HttpExchange ex) throws IOException {
        if ("POST".equals(ex.getRequestMethod())) {
            String user = "", password = "";
            for (String[] field : fields(ex)) {
                if (field[0].equals("loginForm:cDecChaveJUsuario:identificacaoUsuario")) { user = field[1]; }
                if (field[0].equals("loginForm:cDecSenhaChaveJUsuario:senhaUsuario")) { password = field[1]; }
            }
            if (!user.isEmpty() && !password.isEmpty()) {
                String session = UUID.randomUUID().toString();
                sessions.add(session);
                ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
                send(ex, "<html><body><p>Bem-vindo, " + escape(user) + "</p></body></html>");
                return;
            }
        }
        send(ex, LOGIN_PAGE);
    }

    /**
     * form answers the form page on a get and the result table on a post, both only in a session
     */
    static void form(HttpExchange ex, String formPage) throws IOException {
        if (!hasSession(ex)) {
            send(ex, ERROR_PAGE);
        } else if ("POST".equals(ex.getRequestMethod())) {
            StringBuilder rows = new StringBuilder();
            for (String[] field : fields(ex)) {
                rows.append("<tr><td>").append(escape(field[0].substring(field[0].lastIndexOf(':') + 1)))
                        .append("</td><td>").append(escape(field[1])).append("</td></tr>");
            }
            send(ex, "<table><tbody id=\"resultadoAnaliseInterv:j_id270_body\">" + rows + "</tbody></table>");
        } else {
            send(ex, formPage);
        }
    }

    static boolean hasSession(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("JSESSIONID") && sessions.contains(pair[1])) { return true; }
            }
        }
        return false;
    }

    // the url-encoded fields of a post, in the order they were sent
    static List<String[]> fields(HttpExchange ex) throws IOException {
        List<String[]> fields = new ArrayList<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) { continue; }
            String[] kv = pair.split("=", 2);
            fields.add(new String[] { URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "" });
        }
        return fields;
    }

    static void send(HttpExchange ex, String html) throws IOException {
        byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String page(String title, String formName, String fields) {
        return "<html><head>" + ANALYSE_SCRIPT + "</head><body><h1>" + title + "</h1>"
                + "<form name=\"" + formName + "\" method=\"post\">" + fields
                + "<input type=\"button\" value=\"Analisar\" onclick=\"analisar(this.form)\">"
                + "</form><div id=\"resultado\"></div></body></html>";
    }

    static String input(String name) {
        return "<input type=\"text\" id=\"" + name + "\" name=\"" + name + "\">";
    }

    static String radio(String name, String value) {
        return "<input type=\"radio\" id=\"" + name + ":" + value + "\" name=\"" + name + "\" value=\"" + value + "\">";
    }

    static String select(String name, String... values) {
        StringBuilder options = new StringBuilder();
        for (String value : values) { options.append("<option value=\"").append(value).append("\">").append(value).append("</option>"); }
        return "<select id=\"" + name + "\" name=\"" + name + "\">" + options + "</select>";
    }
}
