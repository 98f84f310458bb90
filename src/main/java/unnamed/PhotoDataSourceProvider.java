package unnamed;

import com.zalsavel.common.photopicker.data.ChosenPhotoDataSource;

/**
 * Interface definition for provide {@link com.zalsavel.common.photopicker.data.ChosenPhotoDataSource ChosenPhotoDataSource}
 */
public interface PhotoDataSourceProvider {

	/**
	 * Method to get {@link com.zalsavel.common.photopicker.data.ChosenPhotoDataSource ChosenPhotoDataSource}
	 */
	ChosenPhotoDataSource getPhotoDataSource();

}
