package ralmetix.AndroidHelper.database;

import android.content.Context;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

/**
 * Base of the ORMLite helpers: ormlite-android's open helper, which also keeps the context it was
 * made with.
 */
public abstract class ORMDatabaseHelper extends OrmLiteSqliteOpenHelper {

	private final Context context;

	public ORMDatabaseHelper(Context context, String databaseName, int databaseVersion) {
		super(context, databaseName, null, databaseVersion);
		this.context = context;
	}

	public Context getContext() {
		return context;
	}
}
