package unnamed;

/**
 * What is returned for an unknown name is left to implementations.
 */
public interface AlbumLookup {

	/**
	 * Get an album by its name.
	 */
	AlbumSource findAlbumByName(String name);

}
