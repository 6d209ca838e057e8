/**
 * Text ids and origin of one catalog entry, filled by Catalog.lookup.
 */
public final class CatalogEntry {

    public short nameId;
    public short titleId;
    public short descriptionId;
    public int category;
    public int kind;
    public int index;
}
