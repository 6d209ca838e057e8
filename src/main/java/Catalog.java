/**
 * The names and texts of everything the lists show. Each kind has 50 ids in text module 1, three
 * an entry: name, title, description.
 */
public final class Catalog {

    public static final CatalogEntry lookup(int category, int kind, int index) {
        CatalogEntry entry = new CatalogEntry();
        entry.category = category;
        entry.kind = kind;
        entry.index = index;
        // Each kind spans 50 ids and each entry 3. For example, kind 3 and index 2 give name 156,
        // title 157 and description 158.
        entry.nameId = (short) (kind * 50 + index * 3);
        entry.titleId = (short) (entry.nameId + 1);
        entry.descriptionId = (short) (entry.nameId + 2);
        return entry;
    }
}
