package webstart;

import java.net.URL;

import javax.jnlp.BasicService;

/**
 * Stand-in for Java Web Start's BasicService, which only a Web Start host hands in: instead of
 * showing a document in a browser it prints one line, "showDocument <url>".
 */
public final class ConsoleBasicService implements BasicService {
    public URL getCodeBase() {
        return null;
    }

    public boolean isOffline() {
        return true;
    }

    public boolean isWebBrowserSupported() {
        return true;
    }

    public boolean showDocument(URL url) {
        System.out.println("showDocument " + url);
        return true;
    }
}
