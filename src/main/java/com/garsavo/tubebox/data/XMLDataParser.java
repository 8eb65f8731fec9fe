/*
 * Turns YouTube-style Atom XML into app objects. getDomElement parses a string into a DOM
 * Document. Each parse method then walks every "entry" element and maps child elements into a
 * Subcription, Playlist, Video, Comment or DMUser. The factory is not namespace-aware, so prefixed
 * names such as "media:group" are matched literally as written. getElementsByTagName searches all
 * descendants, so each lookup takes the first match in document order, which may sit in a nested
 * element. A null Document from a failed parse makes each parse method throw inside its own try:
 * the list methods then return an empty list and parseUserProfile returns a blank DMUser.
 */
package com.garsavo.tubebox.data;

import com.garsavo.tubebox.Constants;
import com.garsavo.tubebox.util.Utils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XMLDataParser {

	/**
	 * Returns the XML as DOM document
	 * 
	 * @param input
	 *            : xml string
	 * @return Document
	 */
	public static Document getDomElement(String input) {
		Document doc = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Refuse DOCTYPE declarations and entity expansion where the parser supports it
		try {
			// Entity expansion is switched off first, so it still applies when the parser rejects
			// the feature call below and the empty catch lets parsing continue with default
			// features.
			dbf.setExpandEntityReferences(false);
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (Exception ex) {
		}
		try {

			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(input));
			// Any parse error is printed and turned into a null return, never an exception.
			doc = db.parse(is);

		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
		return doc;

	}

	/**
	 * One Subcription is added per entry even when none of its fields are found. Those fields are
	 * assigned directly rather than through setters.
	 */
	public static List<Subcription> parseSubcription(Document doc) {
		List<Subcription> subcriptions = new ArrayList<Subcription>();
		try {
			NodeList list = doc.getElementsByTagName("entry");
			if (list != null) {
				int count = list.getLength();
				for (int i = 0; i < count; i++) {
					Subcription subscription = new Subcription();
					Element entry = (Element) list.item(i);
					NodeList subNodeList = entry.getElementsByTagName("id");
					if (subNodeList != null && subNodeList.getLength() > 0) {
						Element subElement = (Element) subNodeList.item(0);
						String value = subElement.getTextContent();
						// The ID is the text after the last colon: "a:b:XYZ" gives "XYZ", and text
						// with no colon is kept whole.
						String[] tmp = value.split(":");
						subscription.mId = tmp[tmp.length - 1];
					}
					subNodeList = entry.getElementsByTagName("title");
					if (subNodeList != null && subNodeList.getLength() > 0) {
						Element subElement = (Element) subNodeList.item(0);
						subscription.mTitle = subElement.getTextContent();
					}
					subNodeList = entry.getElementsByTagName("yt:username");
					if (subNodeList != null && subNodeList.getLength() > 0) {
						Element subElement = (Element) subNodeList.item(0);
						subscription.mUserName = subElement.getTextContent();
					}
					subNodeList = entry
							.getElementsByTagName("media:thumbnail");
					if (subNodeList != null && subNodeList.getLength() > 0) {
						Element subElement = (Element) subNodeList.item(0);
						subscription.mLink = subElement.getAttribute("url");
					}
					subcriptions.add(subscription);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return subcriptions;
	}

	/**
	 * One Playlist is added per entry, with the ID and title left unset when their elements are
	 * missing.
	 */
	public static List<Playlist> parsePlayList(Document doc) {
		List<Playlist> playlists = new ArrayList<Playlist>();
		try {
			NodeList list = doc.getElementsByTagName("entry");
			if (list != null) {
				int count = list.getLength();
				for (int i = 0; i < count; i++) {
					Playlist aPlaylist = new Playlist();
					Element entry = (Element) list.item(i);
					NodeList subNodeList = entry
							.getElementsByTagName("yt:playlistId");
					if (subNodeList != null && subNodeList.getLength() > 0) {
						Element subElement = (Element) subNodeList.item(0);
						aPlaylist.setPlaylistID(subElement.getTextContent());
					}
					subNodeList = entry.getElementsByTagName("title");
					if (subNodeList != null && subNodeList.getLength() > 0) {
						Element subElement = (Element) subNodeList.item(0);
						aPlaylist.setTitle(subElement.getTextContent());
					}
					playlists.add(aPlaylist);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return playlists;
	}

	/**
	 * An exception inside any entry aborts the whole loop, returning only the videos parsed before
	 * it.
	 */
	public static List<Video> parseVideoList(Document doc) {
		List<Video> videos = new ArrayList<Video>();
		try {
			NodeList list = doc.getElementsByTagName("entry");
			if (list != null) {
				int count = list.getLength();
				for (int i = 0; i < count; i++) {
					Element entry = (Element) list.item(i);
					NodeList subNodeList = null;
					Element group = null;
					subNodeList = entry.getElementsByTagName("media:group");
					if (subNodeList != null && subNodeList.getLength() > 0) {
						group = (Element) subNodeList.item(0);
					}

					// When an entry has no media:group of its own, the code looks for a video link
					// that wraps a nested entry. It then switches entry to that nested one, so the
					// rating, statistics, author and date lookups below read from it. When several
					// links match, the last one with a nested entry wins.
					if (group == null) {
						subNodeList = entry.getElementsByTagName("link");
						if (subNodeList != null && subNodeList.getLength() > 0) {
							int linkCount = subNodeList.getLength();
							for (int j = 0; j < linkCount; j++) {
								Element link = (Element) subNodeList.item(j);
								String rel = link.getAttribute("rel");
								if (rel != null
										&& rel.equals(
												"http://gdata.youtube.com/schemas/2007#video")) {
									NodeList nestedEntries = link
											.getElementsByTagName("entry");
									if (nestedEntries != null && nestedEntries.getLength() > 0) {
										entry = (Element) nestedEntries.item(0);
										// If the nested entry has no media:group, item(0) is null,
										// group stays null and the entry is skipped.
										group = (Element) entry
												.getElementsByTagName(
														"media:group").item(0);
									}
								}
							}
						}
					}

					if (group != null) {
						Video v = new Video();
						v.setType(Constants.VIDEO_TYPE.YOUTUBE);
						subNodeList = group
								.getElementsByTagName("yt:videoid");
						if (subNodeList != null && subNodeList.getLength() > 0) {
							Element subEl = (Element) subNodeList.item(0);
							v.setVideoID(subEl.getTextContent().trim());
						}

						subNodeList = group.getElementsByTagName("media:title");
						if (subNodeList != null && subNodeList.getLength() > 0) {
							Element subEl = (Element) subNodeList.item(0);
							v.setTitle(subEl.getTextContent().trim());
						}
						subNodeList = entry.getElementsByTagName("yt:rating");
						if (subNodeList != null && subNodeList.getLength() > 0) {
							Element subEl = (Element) subNodeList.item(0);
							// Like and dislike counts come from attributes of the same rating
							// element, converted by Utils.parseInt.
							v.setDislikeCount(Utils.parseInt(subEl
									.getAttribute("numDislikes")));
							v.setLikeCount(Utils.parseInt(subEl
									.getAttribute("numLikes")));
						}
						subNodeList = group
								.getElementsByTagName("media:description");
						if (subNodeList != null && subNodeList.getLength() > 0) {
							Element subEl = (Element) subNodeList.item(0);
							v.setDescription(subEl.getTextContent().trim());
						}

						subNodeList = group
								.getElementsByTagName("media:thumbnail");
						if (subNodeList != null && subNodeList.getLength() > 0) {
							Element subEl = null;
							// Takes the second thumbnail when there are two or more, otherwise the
							// only one.
							if (subNodeList.getLength() > 1) {
								subEl = (Element) subNodeList.item(1);
							} else {
								subEl = (Element) subNodeList.item(0);
							}
							if (subEl != null) {
								v.setThumbURL(subEl.getAttribute("url"));
							}
						}
						subNodeList = group
								.getElementsByTagName("media:content");
						if (subNodeList != null && subNodeList.getLength() > 0) {
							Element subEl = (Element) subNodeList.item(0);
							// The duration attribute of the first media:content element is used as
							// the video length.
							v.setDuration(Utils.parseInt((subEl
									.getAttribute("duration"))));
						}

						subNodeList = entry
								.getElementsByTagName("yt:statistics");
						if (subNodeList != null && subNodeList.getLength() > 0) {
							Element subEl = (Element) subNodeList.item(0);
							v.setViewCount(Utils.parseInt(subEl
									.getAttribute("viewCount")));
						}

						subNodeList = entry.getElementsByTagName("author");
						if (subNodeList != null && subNodeList.getLength() > 0) {
							Element subEl = (Element) subNodeList.item(0);
							NodeList authorFieldNodes = subEl
									.getElementsByTagName("yt:userId");
							if (authorFieldNodes != null
									&& authorFieldNodes.getLength() > 0) {
								Element authorField = (Element) authorFieldNodes.item(0);
								v.setAuthorID(authorField.getTextContent().trim());
							}
							authorFieldNodes = subEl.getElementsByTagName("name");
							if (authorFieldNodes != null
									&& authorFieldNodes.getLength() > 0) {
								Element authorField = (Element) authorFieldNodes.item(0);
								v.setAuthorName(authorField.getTextContent().trim());
							}
						}
						subNodeList = entry
								.getElementsByTagName("published");
						if (subNodeList != null && subNodeList.getLength() > 0) {
							Element subEl = (Element) subNodeList.item(0);
							// The published text is converted by Utils.parseDate into the creation
							// date.
							v.setCreatedAt(Utils.parseDate(subEl
									.getTextContent()));
						}
						if (v.getVideoID() != null) {
							videos.add(v);
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return videos;
	}

	/**
	 * Unlike parseVideoList, each entry has its own try, so one malformed comment is printed and
	 * skipped while the rest are still collected.
	 */
	public static List<Comment> parseCommentList(Document doc) {
		List<Comment> comments = new ArrayList<Comment>();
		try {
			NodeList list = doc.getElementsByTagName("entry");

			if (list != null) {
				int count = list.getLength();
				for (int i = 0; i < count; i++) {
					try {
						Comment comment = new Comment();
						Element entry = (Element) list.item(i);
						NodeList subNodeList = entry
								.getElementsByTagName("title");
						if (subNodeList != null && subNodeList.getLength() > 0) {
							Element subEl = (Element) subNodeList.item(0);
							comment.setTitle(subEl.getTextContent());
						}
						subNodeList = entry.getElementsByTagName("author");
						if (subNodeList != null && subNodeList.getLength() > 0) {
							Element subEl = (Element) subNodeList.item(0);
							NodeList authorFieldNodes = subEl
									.getElementsByTagName("yt:userId");
							if (authorFieldNodes != null
									&& authorFieldNodes.getLength() > 0) {
								Element authorField = (Element) authorFieldNodes.item(0);
								String userID = authorField.getTextContent().trim();
								comment.setAuthorID(userID);
								// The avatar link is built by putting the user ID into the
								// YOUTUBE_AVATAR_LINK format string; it is set only when a
								// yt:userId is present.
								comment.setmAuthorThumbLink(String.format(
										Constants.YOUTUBE_AVATAR_LINK, userID));
							}
							authorFieldNodes = subEl.getElementsByTagName("name");
							if (authorFieldNodes != null
									&& authorFieldNodes.getLength() > 0) {
								Element authorField = (Element) authorFieldNodes.item(0);
								comment.setAuthorName(authorField.getTextContent());
							}
						}
						subNodeList = entry.getElementsByTagName("content");
						if (subNodeList != null && subNodeList.getLength() > 0) {
							Element subEl = (Element) subNodeList.item(0);
							comment.setContent(subEl.getTextContent());
						}
						subNodeList = entry.getElementsByTagName("published");
						if (subNodeList != null && subNodeList.getLength() > 0) {
							Element subEl = (Element) subNodeList.item(0);
							comment.setCreatedAt(Utils.parseDate(subEl
									.getTextContent()));
						}
						comments.add(comment);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return comments;
	}

	/**
	 * Every entry writes into the same DMUser, so with several entries, later values overwrite
	 * earlier ones. Exceptions are swallowed without logging, returning whatever was filled so
	 * far.
	 */
	public static DMUser parseUserProfile(Document doc) {
		DMUser user = new DMUser();
		try {
			NodeList list = doc.getElementsByTagName("entry");
			if (list != null) {
				int count = list.getLength();
				for (int i = 0; i < count; i++) {
					Element entry = (Element) list.item(i);
					NodeList subNodeList = entry
							.getElementsByTagName("yt:username");
					if (subNodeList != null && subNodeList.getLength() > 0) {
						Element subEl = (Element) subNodeList.item(0);
						user.setUsername(subEl.getTextContent().trim());
						// getAttribute returns an empty string when display is absent, which
						// triggers the author-name fallback below.
						user.setUserDisplayName(subEl.getAttribute("display")
								.trim());
					}
					subNodeList = entry.getElementsByTagName("id");
					if (subNodeList != null && subNodeList.getLength() > 0) {
						Element idEl = (Element) subNodeList.item(0);
						String value = idEl.getTextContent().trim();
						// Keeps the text after the last slash: "a/b/UID" gives "UID". With no
						// slash, lastIndexOf gives -1, so the whole string is kept.
						user.setUserID(value
								.substring(value.lastIndexOf("/") + 1));
					}
					// The author name is used only when the display attribute gave nothing, so a
					// non-empty display name always takes priority.
					if (user.getUserDisplayName() == null
							|| user.getUserDisplayName().length() == 0) {
						subNodeList = entry.getElementsByTagName("author");
						if (subNodeList != null && subNodeList.getLength() > 0) {
							Element subEl = (Element) subNodeList.item(0);
							subNodeList = subEl.getElementsByTagName("name");
							if (subNodeList != null
									&& subNodeList.getLength() > 0) {
								Element nameEl = (Element) subNodeList.item(0);
								user.setUserDisplayName(nameEl.getTextContent()
										.trim());
							}
						}
					}
					subNodeList = entry
							.getElementsByTagName("media:thumbnail");
					if (subNodeList != null && subNodeList.getLength() > 0) {
						Element subEl = (Element) subNodeList.item(0);
						user.setUserThumbLink(subEl.getAttribute("url").trim());
					}
					subNodeList = entry.getElementsByTagName("gd:feedLink");
					if (subNodeList != null && subNodeList.getLength() > 0) {
						for (int j = 0; j < subNodeList.getLength(); j++) {
							Element subEl = (Element) subNodeList.item(j);
							String relStr = subEl.getAttribute("rel");
							// The rel values are matched by substring, and the first branch that
							// matches wins. A rel containing none of the three markers is ignored.
							if (relStr.contains("user.playlists")) {
								user.setLinkPlaylists(subEl.getAttribute("href")
										.trim());
							} else if (relStr.contains("user.uploads")) {
								user.setLinkUploads(subEl.getAttribute("href")
										.trim());
								// A missing countHint counts as 0.
								user.setVideoCount(Utils.parseInt(subEl
										.getAttribute("countHint")));
							} else if (relStr.contains("user.recentactivity")) {
								user.setLinkActivity(subEl
										.getAttribute("href").trim());
							}
						}
					}
					subNodeList = entry.getElementsByTagName("yt:statistics");
					if (subNodeList != null && subNodeList.getLength() > 0) {
						Element subEl = (Element) subNodeList.item(0);
						// A missing subscriberCount counts as 0 the same way.
						user.setSubsciberCount(Utils.parseInt(subEl
								.getAttribute("subscriberCount")));
					}
				}
			}
		} catch (Exception ex) {
		}
		return user;
	}
}
