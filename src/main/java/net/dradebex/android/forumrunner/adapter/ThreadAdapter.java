/*
 * Feeds a thread-view list with five kinds of row (posts, section titles, pagers, web ads and link
 * rows) kept in one ordered list, plus a set of indices for each non-post kind so that a row's
 * view type is found by lookup. Callers append rows through add or the typed add methods and drop
 * them through remove, removeLast or removeAll, each of which calls notifyDataSetChanged. getView
 * inflates a layout per type, caches its widgets in a ViewHolder stored as the view's tag, then
 * binds the current row. Post headers, quote, edit, avatar and pager buttons call back into the
 * owning ThreadViewActivity, whose selectedRows and selectedQuotes the adapter reads and writes.
 */
package net.dradebex.android.forumrunner.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.imageloader.ImageLoader;

import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.activity.ProfileActivity;
import net.dradebex.android.forumrunner.activity.ThreadViewActivity;
import net.dradebex.android.forumrunner.data.LinkRow;
import net.dradebex.android.forumrunner.data.Pager;
import net.dradebex.android.forumrunner.data.Post;
import net.dradebex.android.forumrunner.data.SectionTitle;
import net.dradebex.android.forumrunner.data.WebAd;
import net.dradebex.android.forumrunner.utils.DataManager;
import net.dradebex.android.forumrunner.utils.PostParser;

import org.ccil.cowan.tagsoup.HTMLSchema;
import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class ThreadAdapter extends BaseAdapter {
	
	/**
	 * Static, so each new adapter overwrites the value for every instance; getView reads it for
	 * strings, cookies, forum data and header colours.
	 */
	private static volatile ForumRunnerApplication mainApp;
	/**
	 * The constructor casts the context to ThreadViewActivity, so the adapter can only be built
	 * from that activity.
	 */
	private ThreadViewActivity activity;
	private LayoutInflater inflater;
	private ImageLoader imageLoader;
	
	public static final int TYPE_POST = 0;
	public static final int TYPE_SECTIONTITLE = 1;
	public static final int TYPE_PAGER = 2;
	public static final int TYPE_WEBAD = 3;
	public static final int TYPE_LINKROW = 4;
	private static final int TYPE_MAX_COUNT = 5;
	
	/**
	 * Holds rows in display order; any index not found in one of the four sets below is treated as
	 * a Post.
	 */
	private ArrayList<Object> listData = new ArrayList<Object>();
	/**
	 * Each set stores listData indices of one row kind, and remove rewrites these indices whenever
	 * a row is taken out.
	 */
	private TreeSet<Number> sectionTitleSet = new TreeSet<Number>();
	private TreeSet<Number> pagerSet = new TreeSet<Number>();
	private TreeSet<Number> webAdSet = new TreeSet<Number>();
	private TreeSet<Number> linkRowSet = new TreeSet<Number>();
	
	/**
	 * Read on every pager bind to grey out buttons and build the page text, so they must be set
	 * before pager rows are drawn.
	 */
	public int currentPage, numPages;
	/**
	 * Passed to each PostParser when post text is bound.
	 */
	public ArrayList<String> allImages;
	
	public ThreadAdapter(Context context) {
		mainApp = (ForumRunnerApplication)context.getApplicationContext();
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoader();
		activity = (ThreadViewActivity) context;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Sets are checked in a fixed order and the first match wins; the add methods put each
		// index in one set only, so the order matters only if the sets were edited some other way.
		return sectionTitleSet.contains(position) ? TYPE_SECTIONTITLE : pagerSet.contains(position) ? TYPE_PAGER : webAdSet.contains(position) ? TYPE_WEBAD : linkRowSet.contains(position) ? TYPE_LINKROW : TYPE_POST;
	}
	
	@Override
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}
	
	@Override
	public int getCount() {
		return listData.size();
	}
	
	public int getCountType(int type) {
		int res = 0;
		switch (type) {
			case TYPE_POST:
				// Posts have no set of their own, so their count is the total less every other
				// kind, e.g. 12 rows with 2 titles and 2 pagers give 8 posts. Any type not listed
				// here returns 0.
				res = listData.size() - sectionTitleSet.size() - pagerSet.size() - webAdSet.size() - linkRowSet.size();
				break;
			case TYPE_SECTIONTITLE:
				res = sectionTitleSet.size();
				break;
			case TYPE_PAGER:
				res = pagerSet.size();
				break;
			case TYPE_WEBAD:
				res = webAdSet.size();
				break;
			case TYPE_LINKROW:
				res = linkRowSet.size();
				break;
		}
		return res;
	}
	
	@Override
	public Object getItem(int position) {
		return listData.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Pager and section title rows can't be selected as list items; posts, web ads and link
		// rows stay enabled.
		return getItemViewType(position) == TYPE_PAGER || getItemViewType(position) == TYPE_SECTIONTITLE ? false : true;
	}
	
	public static class ViewHolder {
		// Post fields
		public LinearLayout headerLayout;
		public LinearLayout postTextLayout;
		public ImageView postAvatar;
		public TextView postUsername;
		public TextView postDate;
		public TextView postUserTitle;
		public TextView postNumPosts;
		public ImageView postQuote;
		public ImageView postEdit;
		
		// SectionTitle fields
		public TextView sectionTitleText;
		
		// Pager fields
		public ImageView pagerFirstPage;
		public ImageView pagerPrevPage;
		public ImageView pagerNextPage;
		public ImageView pagerLastPage;
		public TextView pagerTopText;
		public TextView pagerBottomText;
		public Button pagerButton;
		
		// WebAd fields
		public WebView webAdView;
		
		// LinkRow fields
		public TextView linkText;
		
		/**
		 * Updated on every bind, so the header listener made once at inflation always acts on the
		 * post the view is showing at the time of the click.
		 */
		public int row;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final int type = getItemViewType(position);
		ViewHolder holder;
		// Widgets and listeners are set up only when a view is first inflated; a recycled view
		// reuses them through the tag, and the second switch below rebinds its data.
		if (convertView==null) {
			holder = new ViewHolder();
			switch (type) {
				case TYPE_POST:
					convertView = inflater.inflate(R.layout.postrow, parent, false);
					holder.postAvatar = (ImageView)convertView.findViewById(R.id.postavatar);
					holder.postUsername = (TextView)convertView.findViewById(R.id.postusername);
					holder.postDate = (TextView)convertView.findViewById(R.id.postdate);
					holder.postUserTitle = (TextView)convertView.findViewById(R.id.postusertitle);
					holder.postNumPosts = (TextView)convertView.findViewById(R.id.postnumposts);
					holder.postTextLayout = (LinearLayout)convertView.findViewById(R.id.posttext);
					holder.postQuote = (ImageView)convertView.findViewById(R.id.quote);
					// The listener is created once per view, so it takes its Post from the view
					// tag, which the bind step resets each time.
					holder.postQuote.setOnClickListener(new OnClickListener() { public void onClick(View v) {
						ThreadViewActivity a = (ThreadViewActivity)v.getContext();
						a.onQuote((Post)v.getTag());
					}});
					holder.postEdit = (ImageView)convertView.findViewById(R.id.edit);
					holder.postEdit.setOnClickListener(new OnClickListener() { public void onClick(View v) {
						ThreadViewActivity a = (ThreadViewActivity)v.getContext();
						a.onEdit((Post)v.getTag());
					}});
					holder.headerLayout = (LinearLayout)convertView.findViewById(R.id.headerbar);
					final ViewHolder postHolder = holder;
					// Toggles the post's selection and keeps the activity's selectedRows and
					// selectedQuotes in step, adding a quote block of username and quote text on
					// select and removing both entries on deselect.
					holder.headerLayout.setOnClickListener(new OnClickListener() { public void onClick(View v) {
						Post post = (Post)getItem(postHolder.row);
						post.postSelected = !post.postSelected;
						v.setBackgroundResource(post.postSelected ? R.color.postHeaderSelectedBackground : R.color.postHeaderBackground);
						if (post.postSelected) {
							activity.selectedRows.add(Integer.valueOf(post.postID));
							activity.selectedQuotes.put(post.postID, String.format("[QUOTE=\"%s\"]%s[/QUOTE]\n\n", post.postUsername, post.quoteText));
						} else {
							activity.selectedRows.remove(Integer.valueOf(post.postID));
							activity.selectedQuotes.remove(Integer.valueOf(post.postID));
						}
					}});
					break;
				case TYPE_SECTIONTITLE:
					convertView = inflater.inflate(R.layout.sectiontitlerow, parent, false);
					// The header colour is applied only at inflation, so a colour change reaches
					// only section title rows inflated afterwards.
					if (DataManager.getInstance(mainApp).getHeaderColor() != null) {
						convertView.setBackgroundColor(Color.parseColor(DataManager.getInstance(mainApp).getHeaderColor()));
					}
					holder.sectionTitleText = (TextView)convertView.findViewById(R.id.sectiontitle);
					break;
				case TYPE_PAGER:
					convertView = inflater.inflate(R.layout.pager, parent, false);
					holder.pagerFirstPage = (ImageView)convertView.findViewById(R.id.pager_firstpage);
					// The four arrow buttons and the page button pass codes 0 to 4 in that order
					// to onPagerClicked; the activity decides what each code does.
					holder.pagerFirstPage.setOnClickListener(new OnClickListener() { public void onClick(View v) {
						ThreadViewActivity a = (ThreadViewActivity)v.getContext();
						a.onPagerClicked(0);
					}});
					holder.pagerPrevPage = (ImageView)convertView.findViewById(R.id.pager_prevpage);
					holder.pagerPrevPage.setOnClickListener(new OnClickListener() { public void onClick(View v) {
						ThreadViewActivity a = (ThreadViewActivity)v.getContext();
						a.onPagerClicked(1);
					}});
					holder.pagerNextPage = (ImageView)convertView.findViewById(R.id.pager_nextpage);
					holder.pagerNextPage.setOnClickListener(new OnClickListener() { public void onClick(View v) {
						ThreadViewActivity a = (ThreadViewActivity)v.getContext();
						a.onPagerClicked(2);
					}});
					holder.pagerLastPage = (ImageView)convertView.findViewById(R.id.pager_lastpage);
					holder.pagerLastPage.setOnClickListener(new OnClickListener() { public void onClick(View v) {
						ThreadViewActivity a = (ThreadViewActivity)v.getContext();
						a.onPagerClicked(3);
					}});
					holder.pagerTopText = (TextView)convertView.findViewById(R.id.pager_texttop);
					holder.pagerBottomText = (TextView)convertView.findViewById(R.id.pager_textbottom);
					holder.pagerButton = (Button)convertView.findViewById(R.id.pager_page);
					holder.pagerButton.setOnClickListener(new OnClickListener() { public void onClick(View v) {
						ThreadViewActivity a = (ThreadViewActivity)v.getContext();
						a.onPagerClicked(4);						
					}});
					break;
				case TYPE_WEBAD:
					convertView = inflater.inflate(R.layout.webadrow, parent, false);
					// The inflated web ad layout is itself the WebView, so it is cast directly
					// with no lookup.
					holder.webAdView = (WebView)convertView;
					break;
				case TYPE_LINKROW:
					convertView = inflater.inflate(R.layout.linkrow, parent, false);
					holder.linkText = (TextView)convertView.findViewById(R.id.linktext);
					break;
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		switch (type) {
			case TYPE_POST:
				final Post post = (Post)getItem(position);
				// Selection is recomputed from the activity's selectedRows at each bind, because a
				// recycled view or a rebuilt list may hold a stale flag on the Post.
				post.postSelected = activity.selectedRows.contains(post.postID);
				holder.row = position;
				
		        if (post.postAvatar != null) {
				    String cookies = null;
					try {
						// If building the URI or reading cookies fails, the error is printed and
						// cookies stays null, and the avatar is still requested without them.
						cookies = mainApp.cookieStore.getCookieStringForURI(new URI(post.postAvatar));
				    } catch (Exception e) {
				        e.printStackTrace();
				    }
					ImageLoader.BindResult result = imageLoader.bind(holder.postAvatar, post.postAvatar, new ImageLoader.ErrorCallback() {
			        	@Override
			        	public void onImageLoaderError(ImageView v, String url, Throwable error) {
			        		v.setImageResource(R.drawable.noavatar);
			        	}
			        }, cookies);
				    // Both a failed bind result and a later load error through the callback fall
				    // back to the default avatar image.
				    if (result == ImageLoader.BindResult.ERROR) {
						holder.postAvatar.setImageResource(R.drawable.noavatar);
				    }
				} else {
					holder.postAvatar.setImageResource(R.drawable.noavatar);
				}
							
				// A new listener is set on each bind because it captures this row's post to open
				// its profile by user ID.
				holder.postAvatar.setOnClickListener(new OnClickListener() { public void onClick(View v) {
					ThreadViewActivity a = (ThreadViewActivity)v.getContext();
					
		    		Intent i = new Intent(a, ProfileActivity.class);
		    		i.putExtra("userID", post.postUserID);
		    		a.startActivity(i);
				}});
				holder.postQuote.setVisibility(post.isDeleted ? View.INVISIBLE : (post.canPost ? View.VISIBLE : View.INVISIBLE));
				holder.postQuote.setTag(post);
				holder.postEdit.setVisibility(post.isDeleted ? View.INVISIBLE : (post.canEdit ? View.VISIBLE : View.INVISIBLE));
				holder.postEdit.setTag(post);
				if (post.postUsername != null) {
					holder.postUsername.setText(post.postUsername);
				}
				if (post.postDate != null) {
					holder.postDate.setText(post.postDate);
				}
				if (post.postUserTitle != null) {
					holder.postUserTitle.setText(post.postUserTitle);
				}
				if (post.postNumPosts != null) {
					holder.postNumPosts.setText(MessageFormat.format(mainApp.getString(R.string.numposts), post.postNumPosts));
				}
				holder.headerLayout.setBackgroundResource(post.postSelected ? R.color.postHeaderSelectedBackground : R.color.postHeaderBackground);
				
				// A recycled view still holds the previous post's text views, so they are cleared
				// before the new text is built, or when the post has no text.
				holder.postTextLayout.removeAllViews();
				if (post.postText != null) {
	
					// A fresh parser is made for each bound post, while the HTML schema is shared
					// through HtmlParser.
					Parser parser = new Parser();
					try {
						parser.setProperty(Parser.schemaProperty, HtmlParser.schema);
					} catch (SAXNotRecognizedException e) {
						// should not happen...
						throw new RuntimeException(e);
					} catch (SAXNotSupportedException e) {
						// should not happen...
						throw new RuntimeException(e);
					}
					PostParser tparser = new PostParser(mainApp, parser, imageLoader, allImages);
					tparser.convert(post, holder.postTextLayout);
				}
				break;
			case TYPE_SECTIONTITLE:
				final SectionTitle sectionTitle = (SectionTitle)getItem(position);
				if (sectionTitle.title != null) {
					holder.sectionTitleText.setText(sectionTitle.title);
					holder.sectionTitleText.setVisibility(View.VISIBLE);
				} else {
					holder.sectionTitleText.setVisibility(View.GONE);
				}
				break;
			case TYPE_PAGER:
				final Pager pager = (Pager)getItem(position);
				// With currentPage 1 and numPages 1, both branches pick the off images, so all
				// four arrow buttons look disabled on a single-page thread.
				if (currentPage == 1) {
					holder.pagerFirstPage.setImageResource(R.drawable.pager_firstpageoff);
					holder.pagerPrevPage.setImageResource(R.drawable.pager_prevpageoff);
				} else {
					holder.pagerFirstPage.setImageResource(R.drawable.pager_firstpage);
					holder.pagerPrevPage.setImageResource(R.drawable.pager_prevpage);
				}
				if (currentPage == numPages) {
					holder.pagerNextPage.setImageResource(R.drawable.pager_nextpageoff);
					holder.pagerLastPage.setImageResource(R.drawable.pager_lastpageoff);
				} else {
					holder.pagerNextPage.setImageResource(R.drawable.pager_nextpage);
					holder.pagerLastPage.setImageResource(R.drawable.pager_lastpage);
				}
				String page = MessageFormat.format(mainApp.getString(R.string.youareonpage), currentPage, numPages);
				String color = DataManager.getInstance(mainApp).getHeaderColor();
				// A Pager shows the page text either above or below the buttons, and it hides the
				// other text view, since recycled views may carry the other layout.
				if (pager.textTop) {
					if (color != null) {
						holder.pagerTopText.setBackgroundColor(Color.parseColor(color));
					}
					holder.pagerTopText.setVisibility(View.VISIBLE);
					holder.pagerTopText.setText(page);
					holder.pagerBottomText.setVisibility(View.GONE);
				} else {
					if (color != null) {
						holder.pagerBottomText.setBackgroundColor(Color.parseColor(color));
					}
					holder.pagerTopText.setVisibility(View.GONE);
					holder.pagerBottomText.setText(page);
					holder.pagerBottomText.setVisibility(View.VISIBLE);
				}
				break;
			case TYPE_WEBAD:
				// The ad page is reloaded on every bind, including each time the row scrolls back
				// into view.
				holder.webAdView.getSettings().setJavaScriptEnabled(true);
				holder.webAdView.loadUrl(mainApp.getForumData().get("forumURL") + "/forumrunner/ad.php");
				break;
			case TYPE_LINKROW:
				holder.linkText.setText(mainApp.getString(R.string.viewpoll));
				break;
		}
		return convertView;
	}
	
	public void addPost(Post post) {
		listData.add(post);
		notifyDataSetChanged();
	}
	
	public void addSectionTitle(SectionTitle sectionTitle) {
		listData.add(sectionTitle);
		// The new row's index is its list position, size minus one, recorded right after
		// appending.
		sectionTitleSet.add(listData.size()-1);
		notifyDataSetChanged();
	}
	
	public void addPager(Pager pager) {
		listData.add(pager);
		pagerSet.add(listData.size()-1);
		notifyDataSetChanged();
	}
	
	public void addWebAd(WebAd webad) {
		listData.add(webad);
		webAdSet.add(listData.size()-1);
		notifyDataSetChanged();
	}
	
	public void addLinkRow(LinkRow linkrow) {
		listData.add(linkrow);
		linkRowSet.add(listData.size()-1);
		notifyDataSetChanged();
	}
	
	/**
	 * Objects of any other class are silently ignored and are not added.
	 */
	public void add(Object row) {
		if (row instanceof Post) {
			addPost((Post)row);
		} else if (row instanceof SectionTitle) {
			addSectionTitle((SectionTitle)row);
		} else if (row instanceof Pager) {
			addPager((Pager)row);
		} else if (row instanceof WebAd) {
			addWebAd((WebAd)row);
		} else if (row instanceof LinkRow) {
			addLinkRow((LinkRow)row);
		}
	}
	
	public void remove(int position) {
		// The sets take a boxed Integer and match by value. listData.remove(int) removes by index.
		// Later rows shift down one place, and so do the indices stored in the sets.
		switch (getItemViewType(position)) {
			case TYPE_SECTIONTITLE:
				sectionTitleSet.remove(position);
				break;
			case TYPE_PAGER:
				pagerSet.remove(position);
				break;
			case TYPE_WEBAD:
				webAdSet.remove(position);
				break;
			case TYPE_LINKROW:
				linkRowSet.remove(position);
				break;
		}
		listData.remove(position);
		// Rebuilds each set with indices above the removed position moved down by one, e.g. sets
		// {2, 5} and removing the post at 3 give {2, 4}.
		for (TreeSet<Number> set : Arrays.asList(sectionTitleSet, pagerSet, webAdSet, linkRowSet)) {
			TreeSet<Number> shifted = new TreeSet<Number>();
			for (Number index : set) {
				shifted.add(index.intValue() > position ? index.intValue() - 1 : index.intValue());
			}
			set.clear();
			set.addAll(shifted);
		}
		notifyDataSetChanged();
	}
	
	public void removeLast() {
		// Does nothing on an empty list, so removeAll stops cleanly; removing from the end means
		// no stored index has to shift.
		if (listData.size() > 0) {
			int position = listData.size()-1;
			remove(position);
		}
	}
	
	/**
	 * Each step calls notifyDataSetChanged, so clearing n rows sends n change notifications.
	 */
	public void removeAll() {
		while (listData.size() > 0) {
			removeLast();
		}
	}
	
	/**
	 * Holds one HTMLSchema created when the class is first used and shared by every Parser in
	 * getView.
	 */
	private static class HtmlParser {
		// Shared schema instance, created once
		private static final HTMLSchema schema = new HTMLSchema();
	}

}
