package com.lorreto.vblocker.defaultsms.util;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *
 * Decode numeric HTML entities to normal characters.
 *
 */
public final class HtmlEntityDecoder {

	/** Pattern to match a numeric HTML entity, with a value of up to seven digits. */
    private static final Pattern ENTITY_PATTERN = Pattern.compile("&#([0-9]{1,7});");
	
	/**
	 * Decode numeric HTML entities to normal characters.
	 *
	 * @param entityString the entity string.
	 * @return the decoded characters.
	 */
    public static CharSequence decodeEntities(CharSequence entityString) 
    {

        // TextUtils.isEmpty is true for null as well as for a zero-length sequence, so both are
        // handed back unchanged.
        if (TextUtils.isEmpty(entityString)) 
        {
            return entityString;
        }

        // Run match on entity
        Matcher entityMatcher = ENTITY_PATTERN.matcher(entityString);
        // Matcher.appendReplacement and appendTail take a StringBuffer here, which is why a
        // StringBuilder is not used.
        StringBuffer responseStr = new StringBuffer();

        // Replace entities
        while (entityMatcher.find()) 
        {

            // Get numeric substring with trailing semicolon text range
            String entityNumStr = entityMatcher.group();

            // Get substring without &# and ;
            String entityStr = entityNumStr.substring(2, entityNumStr.length() - 1);
            
            //Append decoded characters, taken literally rather than as a replacement pattern
            entityMatcher.appendReplacement(responseStr, Matcher.quoteReplacement(decodeCodePoint(entityStr)));
        }
        
        //Append tail of String
        entityMatcher.appendTail(responseStr);
        
        return responseStr.toString();
    }

	/**
	 * Decode character from code point.
	 *
	 * @param encodedCharString the encoded character.
	 * @return the decoded character.
	 */
	private static String decodeCodePoint(String encodedCharString) 
	{

        try 
        {
            // The pattern allows at most seven digits, so the value always fits an int. Values
            // above 0x10FFFF skip both branches and return the bare digits, without the &# and ;.
            int encodedChar = Integer.valueOf(encodedCharString);

            // Check that the value is within valid Unicode ranges
            if (encodedChar <= 0xFFFF) 
            {
            	// Unicode BMP (Basic Multilingual Plane) values can be converted directly to chars
                return String.valueOf((char) encodedChar);
            } 
            else if (encodedChar <= 0x10FFFF) 
            {
            	// Encode as a UTF-16 surrogate pair
                encodedChar -= 0x10000;
                // Example: &#128512; is 0x1F600; subtracting 0x10000 gives 0xF600. The low ten
                // bits give 0x200, so low is 0xDE00, and the top bits give 0x3D, so high is
                // 0xD83D.
                int low = 0xDC00 | (encodedChar & 0x3FF);
                int high = 0xD800 | (encodedChar >> 10);
                return String.valueOf((char) high) + String.valueOf((char) low);
            }
        } 
        catch (NumberFormatException e) 
        {
            // Leave alone anything that is not numeric
        }
        
        return encodedCharString;
    }
}
