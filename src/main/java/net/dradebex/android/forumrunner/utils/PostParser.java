/*
 * Builds Android views from a post's HTML as TagSoup's SAX events arrive. Character data collects
 * in one shared text buffer. Blockquote, div and anchor tags push nested LinearLayouts onto a
 * stack, and each flush writes the buffer as a TextView into the innermost open layout. Image tags
 * only queue their src values, which are laid out as rows of thumbnails when later text arrives, a
 * block closes, or the parse ends. All handlers share the buffer, the layout stack and the image
 * queue, so each one depends on the events that came before it.
 */
package net.dradebex.android.forumrunner.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Browser;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.imageloader.ImageLoader;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;

import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.activity.ForumBrowserActivity;
import net.dradebex.android.forumrunner.activity.GalleryViewActivity;
import net.dradebex.android.forumrunner.activity.ThreadViewActivity;
import net.dradebex.android.forumrunner.data.Post;

import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Acts as its own SAX handler. Only element and character events do any work; the other callbacks
 * are empty.
 */
public class PostParser implements ContentHandler {
	private LinearLayout topLayout;
	private String href;
	/**
	 * Holds the open block and link layouts, innermost last. A layout is attached to its parent
	 * only when it is popped, so its children are complete by the time it appears.
	 */
	private ArrayList<LinearLayout> layoutStack = new ArrayList<LinearLayout>();
	/**
	 * Holds the text gathered since the last flush, with whitespace already collapsed by
	 * characters().
	 */
	private StringBuilder currentString = new StringBuilder();
	/**
	 * Holds the src values of images that are not yet laid out. An entry can be null when an img
	 * tag has no src.
	 */
	private ArrayList<String> imageStack = new ArrayList<String>();
	private volatile ForumRunnerApplication mainApp;
	private ImageLoader imageLoader;
	private XMLReader mReader;
	/**
	 * Passed to the gallery when an image is tapped. Nothing here adds to this list.
	 */
	public ArrayList<String> allImages;
	
	public PostParser(ForumRunnerApplication mApp,
										Parser parser,
										ImageLoader imageLoader,
										ArrayList<String> allImages)
	{
		mainApp = mApp;
		this.imageLoader = imageLoader;
		this.allImages = allImages;
		mReader = parser;
	}
	
	public void convert(Post post, LinearLayout topLayout) {
		this.topLayout = topLayout;
		// Registers this handler before parsing so the reader's events reach this instance.
		mReader.setContentHandler(this);
		// Start the parser.
		try {
			// Checked parse exceptions are rethrown as unchecked ones, so a post that fails to
			// parse aborts the whole conversion.
			mReader.parse(new InputSource(new StringReader(post.postText)));
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (SAXException e) {
			throw new RuntimeException(e);
		}
		
		// We should never end in "image state" or
		// "subtag state".
		if (imageStack.size() > 0) { dumpImages(); }
		
		// Output unwritten text (from subtags)
		outputCurrentString(topLayout);
		return;
	}

	/**
	 * Caps runs of newlines at two and removes newlines at both ends. Example: "\nA\n\n\n\nB"
	 * becomes "A\n\n\nB" after the first pass and its trim, then "A\n\nB". The trim, which also
	 * strips spaces, runs only when a triple newline was found.
	 */
	private String stripNewlines(String s) {
		while (s.contains("\n\n\n")) { s = s.replaceAll("\n\n\n", "\n\n").trim(); }
		while (s.startsWith("\n")) { s = s.substring(1); }
		while (s.endsWith("\n")) { s = s.substring(0, s.length()-1); }
		return s;
	}

	private void outputCurrentString(LinearLayout curLayout) {
		// Add currentString
		String out = stripNewlines(currentString.toString());
		// The buffer is cleared whether or not a view is made, so whitespace-only text is dropped.
		currentString.delete(0, currentString.length());

		if (!(out.equalsIgnoreCase("\n\n") || out.equalsIgnoreCase("\n")) && out.length()!=0) {
			TextView tv = new TextView(curLayout.getContext());
			tv.setText(out);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
																																	 LayoutParams.WRAP_CONTENT);
			// If we have no subtags, add no left margin
			lp.setMargins(layoutStack.size() > 0 ? 5 : 0, 5, 5, 5);
			tv.setLayoutParams(lp);
			curLayout.addView(tv);
		}
		return;
	}

	private void handleStartTag(String name, Attributes atts) {
		if (name.equalsIgnoreCase("br")) { 
			// Line breaks are handled on the end tag
		} else if (name.equalsIgnoreCase("blockquote")) {
			start(true);
		} else if (name.equalsIgnoreCase("a")) {
			startA(atts);
		} else if (name.equalsIgnoreCase("img")) {
			startImg(atts);
		} else if (name.equalsIgnoreCase("div")) {
			start(true);
		}
		return;
	}

	private void handleEndTag(String name) {
		if (name.equalsIgnoreCase("br")) { 
			currentString.append("\n");
		} else if (name.equalsIgnoreCase("blockquote")) {
			end();
		} else if (name.equalsIgnoreCase("div")) {
			end();
		} else if (name.equalsIgnoreCase("a")) {
			endA();
		}
		return;
	}

	/**
	 * Flushes pending text into the current innermost layout (or topLayout), then pushes a new
	 * vertical layout. This way the text before the block sits above it. The new layout is
	 * attached later, by end() or endA().
	 */
	private void start(boolean border) {
		LinearLayout newLayout = new LinearLayout(topLayout.getContext());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
																																 LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 0, 0, 0);

		if (border) {
			// The shade cycles with the current stack depth, and link layouts count toward that
			// depth. Depth 0 gives light, 1 medium, 2 dark, and 3 light again.
			switch (layoutStack.size() % 3) {
			case 0:
				newLayout.setBackgroundResource(R.drawable.lightquote);
				break;
			case 1:
				newLayout.setBackgroundResource(R.drawable.mediumquote);
				break;
			case 2:
				newLayout.setBackgroundResource(R.drawable.darkquote);
				break;
			}
		}

		newLayout.setLayoutParams(lp);
		newLayout.setOrientation(LinearLayout.VERTICAL);
		if (layoutStack.size() > 0) {
			outputCurrentString(layoutStack.get(layoutStack.size() - 1));
		} else {
			outputCurrentString(topLayout);
		}
		layoutStack.add(newLayout);
	}

	/**
	 * Relies on a matching start() having pushed a layout. Pending images and text go into the
	 * closing layout before it is popped and added to its parent.
	 */
	private void end() {
		if (imageStack.size() > 0) { dumpImages(); }

		// Pop out our cached string
		outputCurrentString(layoutStack.get(layoutStack.size() - 1));

		LinearLayout newLayout = layoutStack.remove(layoutStack.size() - 1);

		if (layoutStack.size() > 0) {
			LinearLayout top = layoutStack.get(layoutStack.size() - 1);
			top.addView(newLayout);
		} else {
			topLayout.addView(newLayout);
		}
	}

	private void startA(Attributes atts) {
		// Can be null for an anchor without an href; the click handler returns early in that case.
		href = atts.getValue("", "href");
		start(false);
	}

	/**
	 * Text is flushed here so the queued image ends up after it. The image itself is drawn only
	 * when dumpImages runs.
	 */
	private void startImg(Attributes atts) {
		// Push out current string
		if (layoutStack.size() > 0) {
			outputCurrentString(layoutStack.get(layoutStack.size() - 1));
		} else {
			outputCurrentString(topLayout);
		}
		
		imageStack.add(atts.getValue("", "src"));
	}

	/**
	 * The link text is whatever collected since startA flushed the buffer. If that text is blank,
	 * the buffer is cleared and the link's layout is attached only if it holds views.
	 */
	private void endA() {
		// The emptiness check uses the stripped copy, but the label shown and stored below is the
		// raw buffer.
		String out = stripNewlines(currentString.toString());
		if (!out.equalsIgnoreCase("\n") && out.length()!=0) {
			final TextView tv = new TextView(topLayout.getContext());
			tv.setClickable(true);

			ArrayList<String> linkObject = new ArrayList<String>();
			linkObject.add(href);
			linkObject.add(currentString.toString());
			// The href and label travel on the view's tag, and the listener reads them back from
			// the clicked view.
			tv.setTag(linkObject);
			SpannableString content = new SpannableString(currentString);
			currentString.delete(0, currentString.length());
			content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
			tv.setText(content);
			tv.setTextColor(Color.BLUE);

			tv.setOnClickListener(new View.OnClickListener() {
					public void onClick(View widget) {
						@SuppressWarnings("unchecked")
							ArrayList<String> linkObject = (ArrayList<String>)widget.getTag();
						String url = linkObject.get(0);
						String urlTitle = linkObject.get(1);
						// Anchors without an href have nothing to open
						if (url == null) {
							return;
						}
						while (url.startsWith("\"") && url.length() > 0) {
							url = url.substring(1);
						}
						while (url.endsWith("\"") && url.length() > 0) {
							url = url.substring(0, url.length()-1);
						}

						Uri uri = Uri.parse(url);

						if (uri != null) {
							Context context = widget.getContext();

							if (uri.getScheme() != null &&
									uri.getScheme().equals("tt")) {
								if (uri.getHost() != null &&
										uri.getHost().equals("threadTableView")) {
									Intent i = new Intent(context, ThreadViewActivity.class);
									i.putExtra("threadID", Integer.valueOf(uri.getPathSegments().get(0)));
									i.putExtra("threadTitle", urlTitle);
									context.startActivity(i);
								} else if (uri.getHost() != null &&
													 uri.getHost().equals("forumTableView")) {
									Intent i = new Intent(context, ForumBrowserActivity.class);
									i.putExtra("forumID", Integer.valueOf(uri.getPathSegments().get(0)));
									i.putExtra("exitOnBack", true);
									i.putExtra("forumName", urlTitle);
									context.startActivity(i);
								}
							} else {
								// If it's not tt://, assume it's valid and let Android
								// do its thing
								Intent i = new Intent(Intent.ACTION_VIEW, uri);
								// Gives the phone hints about what we are
								i.putExtra(Browser.EXTRA_APPLICATION_ID,
													 context.getPackageName());
								context.startActivity(i);
							}
						}
					}
				});

			tv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
																											 LayoutParams.WRAP_CONTENT));
			tv.setPadding(0,3,0,3);
		
			// Pop the link's layout and attach it to its parent
			LinearLayout newLayout = layoutStack.remove(layoutStack.size()-1);

			// The label goes into the link's own layout. Anchors never reach end(), so that layout
			// is popped and attached here.
			newLayout.addView(tv);

			if (layoutStack.size() > 0) {
				LinearLayout top = layoutStack.get(layoutStack.size() - 1);
				top.addView(newLayout);
			} else {
				topLayout.addView(newLayout);
			}
		} else {
			currentString.delete(0, currentString.length());
			// Views that an image or a block flushed into the link's layout are still shown
			LinearLayout newLayout = layoutStack.remove(layoutStack.size() - 1);
			// A blank link whose layout holds no views leaves nothing on screen.
			if (newLayout.getChildCount() > 0) {
				(layoutStack.size() > 0 ? layoutStack.get(layoutStack.size() - 1) : topLayout).addView(newLayout);
			}
		}
	}

	/**
	 * Lays queued images out in the innermost layout as rows of 90dp squares: 3 per row in
	 * portrait, 4 in landscape. Example: 7 images in portrait give rows at i = 0, 3 and 6, holding
	 * 3, 3 and 1.
	 */
	private void dumpImages() {
		LinearLayout layout = topLayout;
		LinearLayout newLayout = null;

		if (layoutStack.size() > 0) {
			layout = layoutStack.get(layoutStack.size() - 1);
		}

		LinearLayout.LayoutParams layerLP = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
																																			LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams imageLP = new LinearLayout.LayoutParams(mainApp.getDIP(90),
																																			mainApp.getDIP(90));
		imageLP.setMargins(5, 5, 5, 5);

		int num = 3;
		if ( mainApp.getResources().getConfiguration().orientation ==
				 Configuration.ORIENTATION_LANDSCAPE )  {
			num = 4;
		}

		for (int i = 0; i < imageStack.size(); i++) {
			// The row is created before any skip check, so a skipped image still uses up a slot
			// and its row shows fewer images.
			if (i % num == 0) {
				// for every 3 (or 4 in landscape) images,
				// generate a new Linear layout
				newLayout = new LinearLayout(layout.getContext());
				newLayout.setLayoutParams(layerLP);
				layout.addView(newLayout);
			}
			// Images without a src are skipped
			if (imageStack.get(i) == null) {
				continue;
			}
			// "&amp;" must be replaced before bare "&", or it would turn into "%26amp;".
			String url = imageStack.get(i).replaceAll("&amp;", "%26").replaceAll("&", "%26");
			boolean isValid = true;
			try {
				// Built only as a check. A URL that fails to parse, such as one with no protocol,
				// is skipped.
				new URL(url);
			} catch (Exception e) {
				e.printStackTrace();
				isValid = false;
			}
			if (!isValid) {
				continue;
			}
			ImageView imageView = new ImageView(newLayout.getContext());
			String cookieString = null;
			try {
				// Cookies are looked up for the image's own URL, before any rewrite to the forum's
				// resizer. A failure leaves the string null.
				cookieString = mainApp.cookieStore.getCookieStringForURI(new URI(url));
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The tag keeps the URL from before the rewrite, and the gallery receives it as the
			// selected image.
			imageView.setTag(url);

			if (!url.contains("forumrunner/image.php")) {
				url = String.format("%s/forumrunner/image.php?url=%s&w=%d&h=%d",
														mainApp.getForumData().get("forumURL"),
														url,120, 120);
			}
			imageLoader.bind(imageView, url, null, cookieString);
			imageView.setBackgroundResource(R.drawable.border);
			imageView.setClickable(true);
			imageView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent i = new Intent(v.getContext(), GalleryViewActivity.class);
						i.putExtra("selectedImage", (String)v.getTag());
						i.putExtra("images", allImages);
						v.getContext().startActivity(i);
					}});

			imageView.setLayoutParams(imageLP);

			newLayout.addView(imageView);
		}
		// Clearing the queue stops the same images from being laid out again on the next flush.
		imageStack.clear();
	}

	@Override
	public void setDocumentLocator(Locator locator) { }
	@Override
	public void startDocument() throws SAXException { }
	@Override
	public void endDocument() throws SAXException {	}
	@Override
	public void startPrefixMapping(String prefix, String uri) throws SAXException { }
	@Override
	public void endPrefixMapping(String prefix) throws SAXException {	}

	@Override
	public void startElement(String uri,
													 String localName,
													 String qName,
													 Attributes atts) {
		// Dispatches on localName; qName and the namespace are ignored.
		handleStartTag(localName, atts);
	}

	@Override
	public void endElement(String uri,
												 String localName,
												 String qName) throws SAXException {
		handleEndTag(localName);
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Collapses each run of spaces and newlines into one space; tabs pass through unchanged.
		// Across chunks it checks the buffer's last character, and an empty buffer counts as a
		// newline, so leading whitespace is dropped. Example: a buffer ending "x" plus "  a \n b"
		// adds " a b".
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			char c = ch[i+start];
			if ((c == ' ') || (c == '\n')) {
				// Collapse runs of whitespace into a single space
				char prev = '\n';
				int len = sb.length();
				if (len == 0) {
					len = currentString.length();
					if (len != 0) {
						prev = currentString.charAt(len - 1);
					}
				} else {
					prev = sb.charAt(len - 1);
				}
				if ((prev != ' ') && (prev != '\n')) {
					sb.append(' ');
				}
			} else {
				sb.append(c);
			}
		}
		currentString.append(sb);

		// Any text, even a single collapsed space, flushes the pending images. The images come
		// before that text because the text stays in the buffer until a later flush.
		if (currentString.length() > 0 && imageStack.size() > 0) {
			dumpImages();
		}
	}
	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
	}

	@Override
	public void processingInstruction(String target, String data) throws SAXException {
	}

	@Override
	public void skippedEntity(String name) throws SAXException {
	}
}
