/*
 * A work-queue thread that opens documents. A queued Integer is an item index, turned into a URL
 * by the current filter model, while a string is used as given. The URL opens through the JNLP
 * BasicService when one was supplied, or else in an external browser process.
 */
package viz;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import javax.jnlp.BasicService;

import selnoNix.WorkQueueThread;

import query.FilterModel;

final class DocumentOpener extends WorkQueueThread {
	BasicService service;
	Art art;

	public DocumentOpener(BasicService service, Art art) {
		super("DocumentShower", 0);
		this.service = service;
		this.art = art;
	}

	public final void process(Object arg) {
		FilterModel filters;
		if (arg instanceof Integer) {
			if ((filters = art.filterModel) == null) {
				return;
			}
			// Indexes queued before any filter model exists, or with no URL, are dropped without
			// opening anything.
			if ((arg = filters.urlFor((Integer) arg)) == null) {
				return;
			}
		}
		if (arg.equals("About this collection")) {
			arg = art.aboutUrl();
		}
		String url = (String) arg;
		if (url.indexOf("digital-library.example") > 0) {
			String delim = "?";
			// If the URL already has a query string, the referer parameter is appended with &
			// instead of ?.
			if (url.indexOf('?') > 0) {
				delim = "&";
			}
			try {
				url = url + delim + "referer=" + URLEncoder.encode(art.getCollectionUrl(), "UTF-8");
			} catch (UnsupportedEncodingException ex) {
				ex.printStackTrace();
			}
		}
		if (service != null) {
			try {
				service.showDocument(new URL(url));
			} catch (MalformedURLException ex) {
				ex.printStackTrace();
			}
		} else {
			try {
				Runtime.getRuntime().exec(new String[] { "C:\\Program Files\\Mozilla Firefox\\firefox.exe", url });
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
