package flipboard.model

import com.google.gson.annotations.SerializedName as c_2

enum class BoardRanking(val display: String) {
    @c_2("personalized") PERSONALIZED("Personalized"),
    @c_2("age") AGE("Reverse Chron"),
    @c_2("batting_avg") BATTING_AVG("Batting Avg"),
    @c_2("ctr") CTR("CTR"),
    @c_2("popularity") POPULARITY("Popularity"),
    @c_2("social") SOCIAL("Social Engagement"),
    @c_2("comment_count") COMMENT_COUNT("Comments"),
    @c_2("flip_count") FLIP_COUNT("Flips"),
    @c_2("like_count") LIKE_COUNT("Likes"),
    @c_2("share_count") SHARE_COUNT("Shares"),
    @c_2("tweet_count") TWEET_COUNT("Tweets"),
    @c_2("view_count") VIEW_COUNT("Views"),
    @c_2("view_time") VIEW_TIME("View Time");
}
