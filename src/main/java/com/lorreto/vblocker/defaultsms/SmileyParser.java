package com.lorreto.vblocker.defaultsms;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import com.lorreto.vblocker.R;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SmileyParser is a helper class for smiley (emoticon) manipulation in strings.
 */
public final class SmileyParser {

	/**
	 * Instance of this class that is created on demand via
	 * {@link #getInstance(Context)}.
	 */
	private static SmileyParser instance;

	/**
	 * Get cached instance of this class.
	 * 
	 * @param context
	 *            the context{@link Context} object to be used.
	 * @return instance of {@link SmileyParser}.
	 */
	public static SmileyParser getInstance(final Context context) {
		// Only the context passed on the first call is kept; later contexts are ignored.
		if (instance == null) {
			instance = new SmileyParser(context);
		}

		return instance;
	}

	/**
	 * Entry i pairs with entry i of R.array.emoticons, so order matters; repeated ids let several
	 * emoticon strings share one image.
	 */
	public static final int[] smileyIcons = new int[] { R.drawable.emo_im_angel, R.drawable.emo_im_cool,
			R.drawable.emo_im_cool, R.drawable.emo_im_crying, R.drawable.emo_im_crying,
			R.drawable.emo_im_foot_in_mouth, R.drawable.emo_im_happy, R.drawable.emo_im_happy,
			R.drawable.emo_im_kissing, R.drawable.emo_im_kissing, R.drawable.emo_im_laughing,
			R.drawable.emo_im_laughing, R.drawable.emo_im_lips_are_sealed, R.drawable.emo_im_lips_are_sealed,
			R.drawable.emo_im_lips_are_sealed, R.drawable.emo_im_money_mouth, R.drawable.emo_im_sad,
			R.drawable.emo_im_sad, R.drawable.emo_im_surprised, R.drawable.emo_im_tongue_sticking_out,
			R.drawable.emo_im_tongue_sticking_out, R.drawable.emo_im_tongue_sticking_out, R.drawable.emo_im_undecided,
			R.drawable.emo_im_winking, R.drawable.emo_im_winking, R.drawable.emo_im_wtf, R.drawable.emo_im_yelling };

	private final Context context;

	private final Pattern pattern;
	private final String[] emoticons;

	private final HashMap<String, Integer> smileyToIcon;

	private SmileyParser(final Context context) {
		super();

		// save context to local member variable.
		this.context = context;

		// get emoticon strings from resources for matching patterns.
		this.emoticons = this.context.getResources().getStringArray(R.array.emoticons);

		// mapping of emoticons with respect to defined icons.
		this.smileyToIcon = this.buildSmileyMap();

		// Built after the map, whose length check guarantees the emoticon list is not empty here.
		this.pattern = this.buildPattern();
	}

	/**
	 * Populates a {@link HashMap} object with string of emoticons as the key and
	 * a number which is reference to the resource{@link R} identifier of the
	 * corresponding drawable.
	 * 
	 * @return populated {@link HashMap} object.
	 */
	private HashMap<String, Integer> buildSmileyMap() {
		// verification of count of smiley icons and emoticons is same
		if (smileyIcons.length != this.emoticons.length) {
			throw new IllegalStateException("Smiley resource ID/text mismatch");
		}

		// creating HashMap object with capacity of length of emoticons.
		final HashMap<String, Integer> localSmileyToIcon = new HashMap<String, Integer>(this.emoticons.length);

		// A duplicate emoticon string keeps the icon of its last occurrence.
		for (int i = 0; i < this.emoticons.length; i++) {
			localSmileyToIcon.put(this.emoticons[i], smileyIcons[i]);
		}

		return localSmileyToIcon;
	}

	/**
	 * Populate pattern variable which will be used perform regular expression
	 * matching to locate the emoticons in a string.
	 * 
	 * @return compiled pattern{@link Pattern} which will be used for perform
	 *         regular expression matching to locate the emoticons in a string.
	 */
	private Pattern buildPattern() {
		final StringBuilder patternString = new StringBuilder(this.emoticons.length * 3);
		patternString.append('(');
		for (final String s : this.emoticons) {
			// Quoting makes characters such as ")" or "*" match literally.
			patternString.append(Pattern.quote(s));
			patternString.append('|');
		}
		// Swaps the trailing "|" for the closing parenthesis, e.g. "(A|B|" becomes "(A|B)".
		patternString.replace(patternString.length() - 1, patternString.length(), ")");

		// Alternatives are tried in array order, so an earlier emoticon that is a prefix of a
		// later one wins at the same position.
		return Pattern.compile(patternString.toString());
	}

	/**
	 * Change the emoticons in a string with the respective image if defined in
	 * drawable. If not it will remain unchanged.
	 * 
	 * @param text
	 *            the text{@link CharSequence} object to be parsed.
	 * @return parsed text{@link CharSequence} after addition of the drawable
	 *         identifier in place of emoticons matched.
	 */
	public CharSequence addSmileys(final CharSequence text) {
		final SpannableStringBuilder builder = new SpannableStringBuilder(text);

		final Matcher matcher = this.pattern.matcher(text);

		while (matcher.find()) {
			// Never null, since the pattern only matches strings used as map keys.
			final int resId = this.smileyToIcon.get(matcher.group());
			// Matcher offsets fit the builder because it holds the same characters as text.
			builder.setSpan(new ImageSpan(this.context, resId), matcher.start(), matcher.end(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		return builder;
	}
}
