// Stand-in for the IndexableStickyListView library's header entity (IndexHeaderEntity, reached
// under its obfuscated name b; the library is not on Maven Central): a group of items shown above
// the letter sections. The tree passes none, so it carries nothing.
package me.yokeyword.indexablelistview;

public class b<T extends a_2> {
}
