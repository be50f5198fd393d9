/*
 * Serializable holder for one forum post: author details, text and dates, the forum, thread and
 * post IDs, reply and edit permissions, quote and edit text, and a list of image strings. The
 * image list starts empty, and the selected and deleted flags start false.
 */
package net.dradebex.android.forumrunner.data;

import java.io.Serializable;
import java.util.ArrayList;

public class Post implements Serializable {
    private static final long serialVersionUID = 1958571550L;
    public String postJoinDate;
    public String postTitle;
    public String postText;
    public String postDate;
    public String postNumPosts;
    public String postAvatar;
    public String postUserTitle;
    public String postUsername;
    public String forumName;
    public int forumID;
    public int threadID;
    public int postID;
    public int postUserID;
    public boolean canPost;
    public boolean canEdit;
    public String quoteText;
    public String editText;
    public ArrayList<String> postImages = new ArrayList<String>();
    public boolean postSelected = false;
    public boolean isDeleted = false;
}
