/*
 * Implements a mail provider for a web service that is polled over HTTP. createAccount invents a
 * random mailbox. getMessages fetches a comma-separated id list, then one HTML page per new id,
 * and scrapes sender, subject, time and body from each page with Jsoup. The body is narrowed to
 * the text/plain part located through findIndexesForKeyword and is decoded by
 * decodeQuotedPrintable. SERVICE_URL is the only shared state: the constructor sets it, and
 * subclass constructors overwrite it before any request is made.
 */
package com.dorvorio.mailtrash.provider;

import android.content.Context;

import com.dorvorio.mailtrash.MailTrashConfiguration;
import com.dorvorio.mailtrash.R;
import com.dorvorio.mailtrash.data.MailTrashAccountVO;
import com.dorvorio.mailtrash.data.MailTrashMessageVO;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Whitelist;

public class TittBitProvider implements IMailProvider {

	/**
	 * Request paths are appended directly to this value, so it has to end with a slash.
	 */
	protected String SERVICE_URL;

	/**
	 * Holds a half-open range [start, end) of the message HTML, passed as is to substring.
	 */
	class IndexWrapper {
		private int start;
		private int end;

		public IndexWrapper(int s, int e) {
			this.start = s;
			this.end = e;
		}

		public int getEnd() {
			return end;
		}

		public int getStart() {
			return start;
		}
	}

	public TittBitProvider() {
		super();
		SERVICE_URL = "http://www.tittbit.in/";
	}

	@Override
	public MailTrashAccountVO createAccount() {
		String chars = "abcdefghijklmnopqrstuvwxyz1234567890";
		String mailbox = "";
		for (int x = 0; x < 5; x++) {
			// Math.random is below 1, so the index is always 0 to 35; five draws give names such
			// as a3k9z.
			int i = (int) Math.floor(Math.random() * chars.length());
			mailbox += chars.charAt(i);
		}
		Date start = new Date();
		GregorianCalendar end = new GregorianCalendar();
		end.setTime(start);
		// Validity is one hour from creation unless a subclass replaces endDate.
		end.add(Calendar.HOUR, 1);

		MailTrashAccountVO newAcct = new MailTrashAccountVO();
		newAcct.emailAddress = mailbox + "@wollan.info";
		newAcct.startDate = start;
		newAcct.endDate = end.getTime();
		newAcct.providerID = this.getClass().getName();
		// Holds the bare mailbox name, which getMessages sends as the email query parameter.
		newAcct.providerInfo = mailbox;

		return newAcct;
	}

	@Override
	public String getAccountInfo(MailTrashAccountVO account, Context context) {
		StringBuilder sb = new StringBuilder(
				context.getString(R.string.info_service));
		// Subclasses relabel the text with replaceAll on the literal TittBit, so this label must
		// keep that spelling here and in getMessageInfo.
		sb.append("\nTittBit").append("\n\n")
				.append(context.getString(R.string.info_account))
				.append("\n").append(account.emailAddress).append("\n\n")
				.append(context.getString(R.string.info_created)).append("\n")
				.append(DateFormat.getDateTimeInstance().format(account.startDate))
				.append("\n\n").append(context.getString(R.string.info_validity_1));

		return sb.toString();
	}

	@Override
	public Boolean closeAccount(MailTrashAccountVO account) {
		// Nothing to do in that case.
		return true;
	}

	@Override
	public ArrayList<MailTrashMessageVO> getMessages(MailTrashAccountVO account) {
		// A null lastMessage turns off the id filter, so every listed message is fetched.
		return getMessages(account, null);
	}

	@Override
	public ArrayList<MailTrashMessageVO> getMessages(MailTrashAccountVO account,
			MailTrashMessageVO lastMessage) {

		String url = SERVICE_URL + "checkemail.php?email=" + account.providerInfo
				+ "&c=" + Math.random();
		ArrayList<MailTrashMessageVO> messages = new ArrayList<MailTrashMessageVO>();

		String idsList = "";
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url)
					.openConnection();
			conn.setConnectTimeout(MailTrashConfiguration.netTimeout);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.connect();
			idsList = AsyncHttpRequest.toString(conn.getInputStream());
			conn.disconnect();
		} catch (Throwable t) {
			// A failed list request returns null, unlike the empty list returned when no ids are
			// listed.
			return null;
		}

		if (!idsList.equals("")) {
			String[] ids = idsList.split(",");
			for (int i = 0; i < ids.length; i++) {
				// Whitespace is stripped and empty pieces are skipped; for example, " 12, 13 ,"
				// yields 12 and 13.
				String id = ids[i].replaceAll("\\s", "");
				if (!(id.compareTo("") == 0)) {
					// Only ids numerically above the last stored uid are fetched. A non-integer id
					// or uid makes parseInt throw NumberFormatException out of this method.
					if (lastMessage == null
							|| Integer.parseInt(id) > Integer
									.parseInt(lastMessage.uid)) {

						url = SERVICE_URL + "email.php?email="
								+ account.providerInfo + "&id=" + id;

						String contentStr;
						try {
							HttpURLConnection conn = (HttpURLConnection) new URL(
									url).openConnection();
							conn.setConnectTimeout(MailTrashConfiguration.netTimeout);
							conn.setDoInput(true);
							conn.setDoOutput(true);
							conn.connect();
							contentStr = AsyncHttpRequest.toString(conn
									.getInputStream());
							conn.disconnect();
						} catch (Throwable t) {
							// Stop here, so the next check asks again for this id and the ones after it.
							break;
						}

						Document doc = Jsoup.parse(contentStr);

						Element from = doc.select("div.from").first();
						Element subject = doc.select("div.subject").first();
						Element date = doc.select("div.time").first();
						Element message = doc.select("div.msg").first();
						if (from == null || subject == null || date == null || message == null) {
							// Not a mail page: stop here too, and ask again at the next check.
							break;
						}

						MailTrashMessageVO msg = new MailTrashMessageVO();
						msg.uid = id;
						msg.accountID = account.ID;
						msg.providerID = account.providerID;
						msg.providerInfo = account.providerInfo;
						// replaceFirst takes a regex, but these labels contain no special
						// characters, so they match literally.
						msg.emailFrom = from.text().replaceFirst("From: ", "");
						msg.emailTo = new String[] { account.emailAddress };
						msg.emailCc = new String[] {};
						msg.subject = subject.text().replaceFirst("Subject: ", "");

						// Expects six space-separated tokens: month abbreviation at 1, day at 2,
						// year at 3 and hh:mm at 5; tokens 0 and 4 are ignored. Any other shape,
						// or an unknown month, sets the date to the epoch.
						String[] dateSplit = date.text().split(" ");
						if (dateSplit.length == 6) {
							String[] monthArray = { "Jan", "Feb", "Mar", "Apr",
									"May", "Jun", "Jul", "Aug", "Sep", "Oct",
									"Nov", "Dec" };
							int monthId = Arrays.asList(monthArray).indexOf(
									dateSplit[1]);
							// Strips non-digits, so "5th," becomes 5.
							String numDay = dateSplit[2].replaceAll("\\D", "");
							String[] time = dateSplit[5].split(":");
							if (monthId != -1 && time.length == 2) {

								GregorianCalendar cal = new GregorianCalendar();
								// The Date constructor wants year minus 1900 and a zero-based
								// month, which the index in monthArray already gives, for example
								// Mar -> 2.
								Date d = new Date(Integer.parseInt(dateSplit[3]) - 1900,
										monthId, Integer.parseInt(numDay),
										Integer.parseInt(time[0]),
										Integer.parseInt(time[1]));
								// Change date to GMT time.
								cal.setTime(d);
								// Adding 6 hours to CST offset to get the GMT value.
								// GMT = CST + 6
								cal.add(Calendar.MILLISECOND, 6 * 60 * 60 * 1000);
								// Adding the time zone offset to get the user's local time.
								cal.add(Calendar.MILLISECOND, TimeZone.getDefault().getRawOffset());
								// Both shifts are fixed amounts. The raw offset leaves daylight
								// saving out, so a page time of 10:00 read in a zone with a raw
								// offset of +1h is stored as 17:00.
								msg.date = cal.getTime();
							} else {
								msg.date = new Date(0);
							}
						} else {
							msg.date = new Date(0);
						}

						// If no fragment mentions text/plain, the body stays the whole div.msg
						// HTML.
						String msgContent = message.toString();
						// Find out the indexes in which to search for the content of the mail message.
						List<IndexWrapper> idxWrappers = findIndexesForKeyword(msgContent);
						int nbFragment = idxWrappers.size();

						for (int fragmentIdx = 0; fragmentIdx < nbFragment; fragmentIdx++) {
							IndexWrapper idx = idxWrappers.get(fragmentIdx);
							String fragment = msgContent.substring(idx.getStart(),
									idx.getEnd());
							// Only the first text/plain fragment is used, because both decoding
							// outcomes below break out of the loop.
							if (fragment.indexOf("text/plain") >= 0) {
								// -------------------------------------- Finds the right index to search for the body of the message.
								int indexFound = 0;
								// Each header search starts at the last header found, so headers
								// must appear in this order to move indexFound. A fragment begins
								// with Content-Type:, so this first match is at 0; it fails the >
								// 0 test, and indexFound stays 0.
								int index = fragment.indexOf("Content-Type:", indexFound);
								if (index > 0) {
									indexFound = index;
								}
								index = fragment.indexOf(
										"Content-Transfer-Encoding:", indexFound);
								if (index > 0) {
									indexFound = index;
								}
								index = fragment.indexOf("Content-Disposition:",
										indexFound);
								if (index > 0) {
									indexFound = index;
								}
								index = fragment.indexOf("Content-Description:",
										indexFound);
								if (index > 0) {
									indexFound = index;
								}
								index = fragment.indexOf("Content-ID:", indexFound);
								if (index > 0) {
									indexFound = index;
								}
								index = fragment.indexOf("X-Attachment-Id:", indexFound);
								if (index > 0) {
									indexFound = index;
								}
								// The body starts at the newline that ends the last header found,
								// and that newline is included.
								index = fragment.indexOf("\n", indexFound);
								if (index > 0) {
									indexFound = index;
								}
								// --------------------------------------
								if (indexFound >= 0) {
									// Find the charset to use to decode the message content.
									String charsetToUse = "";
									index = fragment.indexOf("charset=");
									if (index != -1) {
										// The value starts 8 characters after "charset=", which is
										// that word's length, and runs to the end of the line.
										// Quotes or a trailing \r remain in it, and such names
										// fall back to the default below.
										int endOfLineIdx = fragment.indexOf("\n", index + 8);
										if (endOfLineIdx != -1) {
											charsetToUse = fragment.substring(index + 8, endOfLineIdx);
										}
									}
									// Verify if the charset is supported, if not, it is replaced with the default charset.
									try {
										if (!Charset.isSupported(charsetToUse)) {
											charsetToUse = Charset.defaultCharset().name();
										}
									} catch (Exception e) {
										charsetToUse = Charset.defaultCharset().name();
									}
									msgContent = fragment.substring(indexFound);
									// Removes the first boundary-like run, for example --b1-- at
									// the end of the part.
									msgContent = msgContent.replaceFirst(
											"--(\\w)+(--)?", "");
									try {
										msgContent = decodeQuotedPrintable(
												msgContent, charsetToUse);
										break;
									} catch (UnsupportedEncodingException e) {
										// Keep the raw content.
										msgContent = fragment.substring(indexFound);
										msgContent = msgContent.replaceFirst(
												"--(\\w)+(--)?", "");
										break;
									}
								}
							}
						}

						msg.body = msgContent;

						msg.setRead(false);
						msg.setDeleted(false);

						messages.add(msg);

					}
				}
			}
		}

		return messages;
	}

	@Override
	public String getMessageContent(MailTrashAccountVO account, MailTrashMessageVO message) {
		// Jsoup's relaxed whitelist sanitises the stored HTML. A null body stays null, and string
		// concatenation then writes it as null.
		String body = message.body != null
				? Jsoup.clean(message.body, Whitelist.relaxed()) : message.body;
		return "<html><head/><body>" + body + "</body></html>";
	}

	@Override
	public String getMessageInfo(MailTrashMessageVO message, Context context) {
		StringBuilder sb = new StringBuilder(
				context.getString(R.string.info_service));
		sb.append("\nTittBit").append("\n\n")
				.append(context.getString(R.string.info_from)).append("\n")
				.append(message.emailFrom).append("\n\n")
				.append(context.getString(R.string.info_created)).append("\n")
				.append(DateFormat.getDateTimeInstance().format(message.date))
				.append("\n\n")
				.append(context.getString(R.string.info_loaded));

		return sb.toString();
	}

	/**
	 * Cuts the message at every occurrence of Content-Type:, giving ranges that each run to the
	 * next occurrence, with the last running to the end. For example, occurrences at 10 and 50 in
	 * a 90-character message give [10,50) and [50,90), and text before the first occurrence
	 * belongs to no range. With no occurrence, mark becomes -1 and is reset to 0, so a single
	 * range covers the whole message. The list is never empty.
	 */
	protected List<IndexWrapper> findIndexesForKeyword(String message) {
		List<IndexWrapper> indexes = new ArrayList<IndexWrapper>();
		int mark;
		int markBottom = 0;
		while (true) {
			mark = message.indexOf("Content-Type:", markBottom);
			markBottom = message.indexOf("Content-Type:", mark + 1);
			if (markBottom == -1) {
				break;
			}
			// Add the map of indexes to the list.
			IndexWrapper wrapper = new IndexWrapper(mark, markBottom);
			indexes.add(wrapper);
		}
		// Case where there is no string matching.
		if (mark == -1) {
			mark = 0;
		}
		IndexWrapper wrapper = new IndexWrapper(mark, message.length());
		indexes.add(wrapper);

		return indexes;
	}

	/**
	 * It decodes the input encoded in quoted printable.
	 * This method is not as secured as the ones included in the android framework or in commons-codec.
	 * 
	 * <b>If possible, it should be removed, and INSTEAD use the methods from the commons-codec API.</b>
	 * 
	 * @param input			Input encoded in quoted printable.
	 * @param charsetName	Charset used to build the decoded string.
	 * @return				The decoded value, or null if the input is malformed.
	 * @throws				UnsupportedEncodingException
	 */
	public static final String decodeQuotedPrintable(String input,
			String charsetName) throws UnsupportedEncodingException {
		// Reads the string's bytes in the platform default encoding. Soft breaks (= followed by
		// CRLF or LF) are dropped, =XY becomes byte 0xXY, and other bytes are copied unchanged
		// before decoding with charsetName; for example, caf=C3=A9 in UTF-8 gives café.
		byte[] bytes = input.getBytes();
		String result = null;

		if (bytes != null) {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			for (int i = 0; i < bytes.length; i++) {
				int b = bytes[i];
				if (b == '=') {
					try {
						if ('\r' == (char) bytes[i + 1]
								&& '\n' == (char) bytes[i + 2]) {
							// Jumps to next line in the input, because current line can be chunked for line-lengths purposes.
							i += 2;
							continue;
						} else if ('\n' == (char) bytes[i + 1]) {
							// A soft line break that ends with a newline alone.
							i += 1;
							continue;
						} else {
							// A non-hex digit, or an = too close to the end, returns null and
							// discards everything decoded so far; the index error from reading
							// past the end is caught for this.
							int upper = Character.digit((char) bytes[++i], 16);
							int lower = Character.digit((char) bytes[++i], 16);
							if (upper == -1 || lower == -1) {
								return result;
							}
							// Combines the two hex digits into one byte, for example =3D gives
							// 3*16+13 = 61.
							buffer.write((char) ((upper << 4) + lower));
						}
					} catch (ArrayIndexOutOfBoundsException e) {
						return result;
					}
				} else {
					buffer.write(b);
				}
			}
			// An unknown charsetName throws UnsupportedEncodingException here, and getMessages
			// then keeps the raw part.
			result = new String(buffer.toByteArray(), charsetName);
		}

		return result;
	}

}
