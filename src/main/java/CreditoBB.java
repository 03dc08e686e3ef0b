/*
 * Drives a credit portal's web forms from the command line through one shared HtmlUnit WebClient.
 * main loads the pre-analysis form page. When the page's text starts with "Error", it logs in,
 * copies the session cookies and runs the interveners analysis, then prints the first page's text.
 * Login first resolves the login URL with Jsoup, then fills the login form in the shared client,
 * so its cookies serve later getPage calls. doAnalyse and doPost fill fields by element id, click
 * "Analisar" and print the result table, and both close the shared client when they exit.
 * doJsoupPost and doJsoupAnalyse send the same fields with Jsoup and an explicit cookie map.
 */
import com.gargoylesoftware.htmlunit.BrowserVersion;
import com.gargoylesoftware.htmlunit.CookieManager;
import com.gargoylesoftware.htmlunit.FailingHttpStatusCodeException;
import com.gargoylesoftware.htmlunit.NicelyResynchronizingAjaxController;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.WebRequest;
import com.gargoylesoftware.htmlunit.html.DomElement;
import com.gargoylesoftware.htmlunit.html.HtmlForm;
import com.gargoylesoftware.htmlunit.html.HtmlInput;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.gargoylesoftware.htmlunit.html.HtmlRadioButtonInput;
import com.gargoylesoftware.htmlunit.html.HtmlSelect;
import com.gargoylesoftware.htmlunit.util.Cookie;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class CreditoBB {

    // stable instance of webClient
    static final WebClient webClient = new WebClient(BrowserVersion.BEST_SUPPORTED);
    /**
     * Only getLoginPage writes this field; main, doAnalyse, doPost and doLogin each declare a
     * local page that hides it.
     */
    static HtmlPage page;

    // file path to save the cookies
    static final String filePath = "cookie.file";

    public static void main(String[] args) {

        // certificate
        System.setProperty("javax.net.ssl.trustStore","jssecacerts");

        // Silencing the HtmlUnit loggers hides the library's script and CSS warnings, and the next
        // line stops a page script error from aborting getPage.
        Logger.getLogger("com.gargoylesoftware").setLevel(Level.OFF);
        webClient.getOptions().setThrowExceptionOnScriptError(false);
        // Both the JavaScript timeout and the connection timeout are in milliseconds, so each is
        // 10 seconds.
        webClient.setJavaScriptTimeout(10000);
        webClient.getOptions().setJavaScriptEnabled(true);
        // This controller runs asynchronous requests started by a user action synchronously, so
        // the DOM seen right after a click or change already holds the response.
        webClient.setAjaxController(new NicelyResynchronizingAjaxController());
        webClient.getOptions().setTimeout(10000);

        // The manager belongs to the shared client, so cookies stored by doLogin's HtmlUnit
        // requests show up here afterwards.
        CookieManager cookieManager = webClient.getCookieManager();

        // load the pre-analyse form
        HtmlPage page = CreditoBB.loadForm();
        // loadForm has printed the error when it returns null
        if (page == null) { return; }
        // Rendered page text, used both for the session test below and for the final print.
        String pageText = page.asText();

        // Page text that starts with "Error" is taken to mean there is no session.
        if(pageText.startsWith("Error")) {
            System.out.println("Logging in...");

            // doLogin catches its own checked exceptions and returns nothing, so the cookie copy
            // and analysis run even when login did not succeed.
            CreditoBB.doLogin();

            // tmp hashmap
            Map<String, String> cookies = new HashMap<String, String>();
            // Cookies with the same name but a different domain or path collapse in the map, and
            // the last one iterated wins.
            Set<Cookie> set = cookieManager.getCookies();

            // copy the cookies
            for (Cookie tempck : set) {
                cookies.put(tempck.getName(), tempck.getValue());
            }

            // doAnalyse prints the result table itself and closes the shared client before
            // returning, and the page it returns is not kept here.
            CreditoBB.doAnalyse();

        }

        // Prints the text from the first load, taken before any login, on both paths.
        System.out.println(pageText);

    }

    // TODO: test submit form using Jsoup library
    static void doJsoupPost(Map<String, String> cookies) {

        try {

            // Jsoup sends these pairs form-encoded, named with the form's colon-separated
            // component ids. Amounts use dot thousands and comma decimals, as in "200.000,00",
            // matching what doPost types into the same fields.
            Document doc = Jsoup.connect("https://portaldecredito.bb.com.br/pages/verificacoesPrevias/analiseIntervenientesPreSAC.bb")
                    .data("cookieexists","false")
                    .data("buscaAnaliseIntervPreSAC:idDecoretaCPFinformado1:cpfInformado1", "123.456.789-00")
                    .data("buscaAnaliseIntervPreSAC:idDecoretaCPFinformado2:cpfInformado2","")
                    .data("buscaAnaliseIntervPreSAC:idDecoretaCPFinformado3:cpfInformado3","")
                    .data("buscaAnaliseIntervPreSAC:cDecPidpp_808:comboLinhaCreditoSemConvenio", "584")
                    .data("buscaAnaliseIntervPreSAC:cDecPidpp_808998:rendaBrutaFamiliar","8.000,00")
                    .data("buscaAnaliseIntervPreSAC:cDecPidpp_8089988877:valorImovel", "200.000,00")
                    .data("buscaAnaliseIntervPreSAC:cDecPidpp_808998_Financiamento:valorFinancimentoPreSac_Financiamento", "50.000,00")
                    .data("buscaAnaliseIntervPreSAC:cDecPidpp_8089988877_Compromisso:valorCompromisso", "0,00")
                    .data("buscaAnaliseIntervPreSAC:cDecPidpp_8089988877_MediaCredito:mediaCreditoRotativo", "0,00")
                    .data("buscaAnaliseIntervPreSAC:cDecPai_6JHIMOB_TipoImovel:tipoImovelIMOB_SacMais","1")
                    .data("buscaAnaliseIntervPreSAC:cDecPai_P63IMOB_Sist_Amort:sistemaReposicaoSacMais", "1")
                    .data("buscaAnaliseIntervPreSAC:cDecPidpp_8089988877_PrazoSacMais:prazoAnalisePreSac","300")
                    .data("buscaAnaliseIntervPreSAC:ufMaisSac:comboUfMaisSac","SP")
                    .data("buscaAnaliseIntervPreSAC:municipioPreSacMais:municipioDadosPresac","86900")
                    .cookies(cookies)
                    .post();

            // text() gives the response body's text with the markup stripped.
            System.out.println(doc.text());



        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    // TODO: test analyse using Jsoup library
    static void doJsoupAnalyse(Map<String, String> cookies) {

        try {

            // Sending "true" for criterioPesquisaRadio:1 stands in for the radio click that
            // doAnalyse performs; the other fields mirror doAnalyse.
            Document doc = Jsoup.connect("https://portaldecredito.bb.com.br/pages/verificacoesPrevias/analiseIntervenientes.bb")
                    .data("cookieexists","false")
                    .data("buscaAnaliseInterv:j_id36:criterioPesquisaRadio:1","true")
                    .data("buscaAnaliseInterv:selecaoInclusaoProponenteAIcpfBuscaClienteDecorate:selecaoInclusaoProponenteAIcpfBuscaCliente", "123.456.789-00")
                    .data("buscaAnaliseInterv:cDecPidpp_808AnaliseInterv:comboTipoInterveniente","1")
                    .data("buscaAnaliseInterv:cDecPidpp_808:comboLinhaCreditoSemConvenio","475")
                    .cookies(cookies).post();

            System.out.println(doc.text());


        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Fills the interveners analysis form in the shared client, clicks Analisar and prints the
     * result table body. It returns the page on success or null after printing any exception.
     */
    static HtmlPage doAnalyse() {

        try {

            // Re-applies the options main sets, so the method behaves the same when called without
            // main.
            webClient.getOptions().setThrowExceptionOnScriptError(false);
            webClient.setJavaScriptTimeout(10000);
            webClient.getOptions().setJavaScriptEnabled(true);
            webClient.setAjaxController(new NicelyResynchronizingAjaxController());
            webClient.getOptions().setTimeout(10000);

            // The GET reuses the shared client's cookies, so it reaches the form only when a
            // session from doLogin is present.
            HtmlPage page = webClient.getPage("https://portaldecredito.bb.com.br/pages/verificacoesPrevias/analiseIntervenientes.bb");


            // getFormByName throws if no form has that name, and the catch below prints it.
            HtmlForm form = page.getFormByName("buscaAnaliseInterv");

            // getElementById returns null when the id is absent, and the click then throws a
            // NullPointerException, which the generic catch prints.
            final HtmlRadioButtonInput radio = (HtmlRadioButtonInput) page.getElementById("buscaAnaliseInterv:j_id36:criterioPesquisaRadio:1");

            radio.click();
            // The change event is fired after the click so that script handlers bound to change
            // run as well as click handlers.
            radio.fireEvent("change");

            DomElement pCPF = page.getElementById("buscaAnaliseInterv:selecaoInclusaoProponenteAIcpfBuscaClienteDecorate:selecaoInclusaoProponenteAIcpfBuscaCliente");
            // setAttribute writes the value attribute directly, without typing events, so key
            // handlers on the field do not run.
            pCPF.setAttribute("value","123.456.789-00");

            DomElement tipo = page.getElementById("buscaAnaliseInterv:cDecPidpp_808AnaliseInterv:comboTipoInterveniente");
            tipo.setAttribute("value","1");

            final HtmlSelect linhaSelect = form.getSelectByName("buscaAnaliseInterv:cDecPidpp_808:comboLinhaCreditoSemConvenio");
            // Selects the option whose value attribute is "584", and the change event on the next
            // line lets dependent scripts react before the button click.
            linhaSelect.setSelectedAttribute("584", true);

            linhaSelect.fireEvent("change");

            // button analyse
            form.getInputByValue("Analisar").click();

            // Get Result from the table
            DomElement tab = page.getElementById("resultadoAnaliseInterv:j_id270_body");
            // asXml prints the table body's markup; a missing id makes this line throw, and the
            // catch prints it.
            System.out.println(tab.asXml());

            return page;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // finally runs on every exit, including the successful return, so the shared client is
            // closed before any caller gets the page.
            webClient.close();
        }

        return null;
    }

    /**
     * Does the same as doAnalyse on the pre-analysis form: three CPF fields, credit line, amounts,
     * property type, amortization, term, state and municipality.
     */
    static HtmlPage doPost() {

        try {

            webClient.getOptions().setThrowExceptionOnScriptError(false);
            webClient.setJavaScriptTimeout(10000);
            webClient.getOptions().setJavaScriptEnabled(true);
            webClient.setAjaxController(new NicelyResynchronizingAjaxController());
            webClient.getOptions().setTimeout(10000);

            HtmlPage page = webClient.getPage("https://portaldecredito.bb.com.br/pages/verificacoesPrevias/analiseIntervenientesPreSAC.bb");
            HtmlForm form = page.getFormByName("buscaAnaliseIntervPreSAC");

            DomElement pCPF = page.getElementById("buscaAnaliseIntervPreSAC:idDecoretaCPFinformado1:cpfInformado1");
            pCPF.setAttribute("value", "123.456.789-00");

            DomElement pCPF2 = page.getElementById("buscaAnaliseIntervPreSAC:idDecoretaCPFinformado2:cpfInformado2");
            // The second and third CPF fields are set to empty, so only one proponent is sent.
            pCPF2.setAttribute("value", "");

            DomElement pCPF3 = page.getElementById("buscaAnaliseIntervPreSAC:idDecoretaCPFinformado3:cpfInformado3");
            pCPF3.setAttribute("value", "");

            // linha de credito
            final HtmlSelect linhaSelect = form.getSelectByName("buscaAnaliseIntervPreSAC:cDecPidpp_808:comboLinhaCreditoSemConvenio");
            linhaSelect.setSelectedAttribute("584", true);
            // Only the credit line select gets a change event; the later selects are set without
            // events.
            linhaSelect.fireEvent("change");

            // rendaBrutaFamiliar
            DomElement pRenda = page.getElementById("buscaAnaliseIntervPreSAC:cDecPidpp_808998:rendaBrutaFamiliar");
            pRenda.setAttribute("value", "8.000,00");

            // valorImovel
            DomElement pValorImovel = page.getElementById("buscaAnaliseIntervPreSAC:cDecPidpp_8089988877:valorImovel");
            pValorImovel.setAttribute("value", "200.000,00");

            // valorFinancimentoPreSac_Financiamento
            DomElement pValorFin = page.getElementById("buscaAnaliseIntervPreSAC:cDecPidpp_808998_Financiamento:valorFinancimentoPreSac_Financiamento");
            pValorFin.setAttribute("value", "50.000,00");

            // valorCompromisso
            DomElement pValorCompromisso = page.getElementById("buscaAnaliseIntervPreSAC:cDecPidpp_8089988877_Compromisso:valorCompromisso");
            pValorCompromisso.setAttribute("value", "0,00");

            // mediaCreditoRotativo
            DomElement pMediaCredito = page.getElementById("buscaAnaliseIntervPreSAC:cDecPidpp_8089988877_MediaCredito:mediaCreditoRotativo");
            pMediaCredito.setAttribute("value", "0,00");

            // Tipo de Imovel:
            final HtmlSelect selTipoImovel = form.getSelectByName("buscaAnaliseIntervPreSAC:cDecPai_6JHIMOB_TipoImovel:tipoImovelIMOB_SacMais");
            selTipoImovel.setSelectedAttribute("1", true);

            // Sistema de Amortizacao:
            final HtmlSelect selSisAmort = form.getSelectByName("buscaAnaliseIntervPreSAC:cDecPai_P63IMOB_Sist_Amort:sistemaReposicaoSacMais");
            selSisAmort.setSelectedAttribute("1", true);

            // prazo analise
            DomElement pPrazoAnalise = page.getElementById("buscaAnaliseIntervPreSAC:cDecPidpp_8089988877_PrazoSacMais:prazoAnalisePreSac");
            // The term is entered as the plain integer 300, with no separators.
            pPrazoAnalise.setAttribute("value", "300");

            // uf
            final HtmlSelect ufSelect = form.getSelectByName("buscaAnaliseIntervPreSAC:ufMaisSac:comboUfMaisSac");
            ufSelect.setSelectedAttribute("SP", true);

            // municipios
            final HtmlSelect muniSelect = form.getSelectByName("buscaAnaliseIntervPreSAC:municipioPreSacMais:municipioDadosPresac");
            muniSelect.setSelectedAttribute("86900", true);

            // button analyse
            form.getInputByValue("Analisar").click();

            // Get Result from the table
            DomElement tab = page.getElementById("resultadoAnaliseInterv:j_id270_body");
            System.out.println(tab.asXml());

            // Returns the page object loaded at the start, the same one the result table was read
            // from.
            return page;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the shared client on every exit, as in doAnalyse.
            webClient.close();
        }

        return null;
    }

    // TODO: test new login

    /**
     * doLogin
     * automate login step to the credit portal
     */
        static void doLogin() {

            // The outer try catches only IOException from Jsoup and getLoginPage; the inner try
            // catches every exception from the HtmlUnit form steps.
            try {

                // A Jsoup GET follows redirects by default, so res.url() is the address where the
                // login request finally landed.
                Connection.Response res =
                        Jsoup.connect("https://portaldecredito.bb.com.br/login.bb")
                                .method(Connection.Method.GET)
                                .execute();

                // getLoginPage opens that URL in the shared client and clicks one element, so any
                // cookies it sets stay in the client. A missing element throws a runtime exception
                // that is not caught here, so it leaves doLogin.
                String loginForm = getLoginPage(res.url().toString());

                final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/51.0.2704.103 Safari/537.36";
                final String LOGIN_FORM_URL = "https://portaldecredito.bb.com.br";
                final String USERNAME = "YOUR_USERNAME";
                final String PASSWORD = "YOUR_PASSWORD";

                try {

                    // The login page is loaded again through HtmlUnit so that its scripts and
                    // hidden form fields are in place before the credentials are filled in.
                    HtmlPage page = webClient.getPage("https://portaldecredito.bb.com.br/login.bb");
                    final HtmlForm form = page.getFormByName("loginForm");
                    final HtmlInput usernameInput = form.getInputByName("loginForm:cDecChaveJUsuario:identificacaoUsuario");
                    usernameInput.setValueAttribute(USERNAME);
                    final HtmlInput passWordInput = form.getInputByName("loginForm:cDecSenhaChaveJUsuario:senhaUsuario");
                    passWordInput.setValueAttribute(PASSWORD);
                    // click submits the form and returns the resulting page, and the session
                    // cookies it sets land in the shared cookie manager for the later requests.
                    page = form.getInputByValue("ENTRAR").click();

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

        }

    /**
     * loadForm loads the pre-analyse form page
     * @return html page
     */
    static HtmlPage loadForm() {

        try {

            // A WebRequest built from a URL alone is a GET, sent with the shared client's current
            // cookies.
            WebRequest request = new WebRequest(new URL("https://portaldecredito.bb.com.br/pages/verificacoesPrevias/analiseIntervenientesPreSAC.bb"));

            return webClient.getPage(request);

        } catch (FailingHttpStatusCodeException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached after any of the three caught exceptions; main checks for this null before
        // reading the page.
        return null;

    }

    /**
     * Reads the whole stream into a string
     * @param is stream to read
     * @return the stream content, or an empty string
     */
    static String convertStreamToString(InputStream is)
    {
        // The \A delimiter matches only at the start of input, so the first token is the whole
        // stream.
        Scanner s = new Scanner(is).useDelimiter("\\A");
        // An empty stream has no token, so the result is "" rather than an exception.
        return s.hasNext() ? s.next() : "";
    }

    /**
     * checkElement Throw a runtime exception if element is equal to null
     * @param name element identification
     * @param elem element tag
     */
    public static void checkElement(final String name, final Element elem) {
        // The message is "Unable to find " followed by name, so name should identify the missing
        // element.
        if (elem == null) { throw new RuntimeException("Unable to find " + name); }
    }

    /**
     * getLoginPage simulate a form to get to bb login page
     * @param url page to start from
     * @return String	the resulting page as XML
     */
    static String getLoginPage(final String url) {

        try {

            // getLoginPage is the only method that writes the static page field.
            page = webClient.getPage(url);
            // element click
            HtmlPage clickedPage = page.getHtmlElementById("cForInd_478:cComInd_8KQ").click();

            return clickedPage.asXml();

        } catch (FailingHttpStatusCodeException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Returned after a caught HTTP status or I/O failure.
        return null;

    }

}
