/*
 * Stand-in for the RSS reader library (org.mcsoxford.rss), which no registry serves: it fetches an
 * RSS 2.0 feed over http and parses its channel items with their enclosures and Media RSS
 * thumbnails and contents.
 */
package org.mcsoxford.rss;

import android.net.Uri;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class RSSReader {

	private static final String MEDIA_NS = "http://search.yahoo.com/mrss/";

	/**
	 * Fetches and parses the feed at the given http URL. A reply other than 200 or a document that
	 * is not XML throws.
	 */
	public RSSFeed load(String uri) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("Cannot load feed " + uri + ": HTTP " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			try {
				return parse(in);
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	public RSSFeed parse(InputStream in) throws Exception {
		final RSSFeed feed = new RSSFeed();
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.newSAXParser().parse(in, new DefaultHandler() {
			private RSSItem item;
			private StringBuilder text = new StringBuilder();

			@Override
			public void startElement(String ns, String local, String qName, Attributes attrs) {
				text.setLength(0);
				if ("item".equals(local)) {
					item = new RSSItem();
				} else if (item == null) {
					return;
				} else if ("enclosure".equals(local)) {
					item.getEnclosures().add(new RSSEnclosure(attrs.getValue("url"), attrs.getValue("type")));
				} else if (MEDIA_NS.equals(ns) && "thumbnail".equals(local)) {
					item.getThumbnails().add(new MediaThumbnail(Uri.parse(attrs.getValue("url"))));
				} else if (MEDIA_NS.equals(ns) && "content".equals(local)) {
					item.getMediaContents().add(new MediaContent(Uri.parse(attrs.getValue("url")), attrs.getValue("medium")));
				}
			}

			@Override
			public void characters(char[] ch, int start, int length) {
				text.append(ch, start, length);
			}

			@Override
			public void endElement(String ns, String local, String qName) {
				String value = text.toString().trim();
				if (item == null) {
					if ("title".equals(local)) {
						feed.setTitle(value);
					}
					return;
				}
				if ("item".equals(local)) {
					feed.getItems().add(item);
					item = null;
				} else if (MEDIA_NS.equals(ns)) {
					if ("title".equals(local) && !item.getMediaContents().isEmpty()) {
						item.getMediaContents().get(item.getMediaContents().size() - 1).setTitle(value);
					}
				} else if ("title".equals(local)) {
					item.setTitle(value);
				} else if ("link".equals(local)) {
					item.setLink(Uri.parse(value));
				} else if ("description".equals(local)) {
					item.setDescription(value);
				} else if ("encoded".equals(local)) {
					item.setContent(value);
				} else if ("category".equals(local)) {
					item.getCategories().add(value);
				} else if ("pubDate".equals(local)) {
					try {
						item.setPubDate(new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH).parse(value));
					} catch (Exception e) {
						item.setPubDate(null);
					}
				}
				text.setLength(0);
			}
		});
		return feed;
	}

	/**
	 * Does nothing in this stub, which opens and disconnects one connection per load; the
	 * library's reader shuts down its HTTP client here.
	 */
	public void close() {
	}
}
