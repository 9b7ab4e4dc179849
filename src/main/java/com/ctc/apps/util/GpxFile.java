/*
 * Converts a Track to and from GPX-style XML. writeGpx builds a DOM tree holding a name from the
 * first location's address, the track time, and one point per location with lat, lon and a UTC
 * time. It renders the tree to a string, writes that to the file and reports whether it succeeded.
 * readGpx streams the file through GpxHandler, which uses a stack of open element names to tell
 * whose name or time it is reading. UTC_FORMAT serves both directions.
 */
package com.ctc.apps.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import com.ctc.apps.data.MessageStore.Location;
import com.ctc.apps.data.Track;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public class GpxFile {
	private static SimpleDateFormat UTC_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
	static {
		// The pattern's Z is a literal, so this GMT zone is what makes written and parsed times
		// UTC; without it the device zone would be used.
		UTC_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	public static boolean writeGpx(String filename, Track trajectory) {
		List<Location> locations = trajectory.getLocations();

		File file = new File(filename);
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder builder = docFactory.newDocumentBuilder();

			Document doc = builder.newDocument();
			doc.setXmlStandalone(true);
			doc.setXmlVersion("1.0");

			Element gpx = doc.createElement("");
			gpx.setAttribute("", "http://www.topografix.com/GPX/1/1");
			gpx.setAttribute("creator", "");

			Element name = doc.createElement("name");
			// The track needs at least one location: get(0) on an empty list throws an unchecked
			// exception that the catch clauses below do not handle.
			name.setTextContent(locations.get(0).address);
			gpx.appendChild(name);

			Element time = doc.createElement("time");
			time.setTextContent(UTC_FORMAT.format(trajectory.getDatetime()));
			gpx.appendChild(time);

			Element trk = doc.createElement("");
			Element trkseg = doc.createElement("trkseg");

			for (Location l : locations) {
				Element trkpt = doc.createElement("");
				trkpt.setAttribute("lat", String.valueOf(l.lat));
				trkpt.setAttribute("lon", String.valueOf(l.lng));

				Element ptTime = doc.createElement("time");
				// Each point's date string is read in the local zone and written in GMT, so local
				// 10:00:00 at UTC+8 becomes 02:00:00Z. An unparseable string falls back to the
				// current time inside DateUtil.parseDate.
				Date date = DateUtil.parseDate(l.date, "yyyy-MM-dd HH:mm:ss");
				ptTime.setTextContent(UTC_FORMAT.format(date));
				trkpt.appendChild(ptTime);

				trkseg.appendChild(trkpt);
			}

			trk.appendChild(trkseg);
			gpx.appendChild(trk);

			doc.appendChild(gpx);

			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
			StringWriter writer = new StringWriter();
			StreamResult result = new StreamResult(writer);
			DOMSource domSource = new DOMSource(doc);
			// The whole document is rendered into memory first, so a transform failure never opens
			// or truncates the target file.
			transformer.transform(domSource, result);

			FileOutputStream stream = new FileOutputStream(file);
			try {
				stream.write(writer.toString().getBytes());
				stream.flush();
			} finally {
				stream.close();
			}
			return true;

		} catch (ParserConfigurationException e) {
			ThrowableExtension.printStackTrace(e);
		} catch (TransformerConfigurationException e) {
			ThrowableExtension.printStackTrace(e);
		} catch (TransformerException e) {
			ThrowableExtension.printStackTrace(e);
		} catch (FileNotFoundException e) {
			ThrowableExtension.printStackTrace(e);
		} catch (IOException e) {
			ThrowableExtension.printStackTrace(e);
		}
		return false;
	}

	/**
	 * Rebuilds a Track across SAX callbacks. startDocument creates it, startElement opens a point
	 * or records a parent name, characters fills values according to the current element, and
	 * endElement appends the finished point.
	 */
	private static class GpxHandler extends DefaultHandler {

		private Track track;
		private Location point;
		private boolean isCreator;

		private String currentName;
		private String currentElement;
		/**
		 * Names of the open elements, innermost last; peekElement reads the top.
		 */
		private ArrayList<String> elementStack;

		/** constructor */
		public GpxHandler() {
			super();
			isCreator = false;
			currentName = null;
			currentElement = null;
			elementStack = new ArrayList<String>();
		}

		@Override
		public void startDocument() {
			track = new Track();
			track.setEnds(true);
			track.setLocations(new ArrayList<Location>());
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			// element names are matched by hash code first, then by equality
			int element;
			switch (localName.hashCode()) {
				case 102575:
					element = localName.equals("") ? 0 : -1;
					break;
				case 110631025:
					element = localName.equals("") ? 1 : -1;
					break;
				case 3373707:
					element = localName.equals("name") ? 2 : -1;
					break;
				case 3560141:
					element = localName.equals("time") ? 3 : -1;
					break;
				default:
					element = -1;
					break;
			}
			switch (element) {
				case 0:
					isCreator = "".equals(attributes.getValue("creator"));
					break;
				case 1:
					// A missing or non-numeric lat or lon throws an unchecked exception that
					// readGpx does not catch.
					double lat = Double.valueOf(attributes.getValue("lat"));
					double lng = Double.valueOf(attributes.getValue("lon"));
					// Location takes longitude first. The address holds the terminal number parsed
					// so far, so it reflects a name element only if one came before the points.
					point = new Location(lng, lat);
					point.address = String.valueOf(track.getTerminal());
					break;
				case 2:
				case 3:
					// Read before this element is pushed, so currentName is the parent's name;
					// characters uses it to tell which owner a name or time belongs to.
					currentName = peekElement();
					break;
				default:
					break;
			}

			currentElement = localName;
			elementStack.add(localName);
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			String text = new String(ch, start, length);
			switch (currentElement) {
				case "name":
					if ("".equals(currentName) && isCreator) {
						track.setTerminal(Integer.parseInt(text));
					}
					break;
				case "time":
					try {
						// On a parse failure the stack trace is printed and the earlier time is
						// kept.
						Date date = UTC_FORMAT.parse(text);
						if ("".equals(currentName)) {
							track.setDatetime(date.getTime());
						} else if ("".equals(currentName)) {
							point.date = DateUtil.formatDate("yyyy-MM-dd HH:mm:ss", date);
						}
					} catch (ParseException e) {
						ThrowableExtension.printStackTrace(e);
					}
					break;
				default:
					break;
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			if ("".equals(localName)) {
				// The finished point is stored and cleared once its element closes.
				track.getLocations().add(point);
				point = null;
			}
			elementStack.remove(localName);
			// Text after an end tag belongs to the enclosing element.
			currentElement = peekElement();
		}

		/**
		 * Innermost open element name, or null when none is open.
		 */
		private String peekElement() {
			final String element;
			int size = elementStack.size();
			if (size > 0) {
				element = elementStack.get(size - 1);
			} else {
				element = null;
			}
			return element;
		}

		@Override
		public void endDocument() {
			// Clears the per-parse cursors but keeps track, so getTrack still returns the result
			// after parse returns.
			currentElement = null;
			currentName = null;
			point = null;
		}

		public Track getTrack() {
			return track;
		}

	}

	/**
	 * Returns the parsed Track, or null when the parser cannot be created, the XML is malformed or
	 * the file cannot be read. Unsupported entity features are ignored.
	 */
	public static Track readGpx(String filename) {
		File file = new File(filename);
		SAXParserFactory saxFactory = SAXParserFactory.newInstance();
		// keep external entities out of parsed files
		try {
			saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// the parser does not support these features
		}
		try {
			SAXParser saxParser = saxFactory.newSAXParser();
			GpxHandler handler = new GpxHandler();
			saxParser.parse(file, handler);

			return handler.getTrack();
		} catch (ParserConfigurationException e) {
			ThrowableExtension.printStackTrace(e);
		} catch (SAXException e) {
			ThrowableExtension.printStackTrace(e);
		} catch (IOException e) {
			ThrowableExtension.printStackTrace(e);
		}

		return null;
	}
}
