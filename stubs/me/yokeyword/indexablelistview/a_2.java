// Stand-in for the IndexableStickyListView library's entity class (IndexEntity, reached under its
// obfuscated name a_2; the library is not on Maven Central): an item of the indexed list, filed
// under the first letter of its name.
package me.yokeyword.indexablelistview;

public abstract class a_2 {

	public abstract String getName();
}
