package unnamed;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class FuzelManager {
	private static final Object lock = new Object();
	private static FuzelManager instance;

	/**
	 * Null until a load, save, duplicate or single load completes. Appended entries trigger a
	 * re-sort, which the comments below describe as DESC order.
	 */
	public List<CollageTemplate> fuzels;

	public static final class FuzelTools {
		public boolean modified;
		public Set<Integer> toolIds;
		
		/**
		 * Set is created lazily; adding a duplicate id has no effect.
		 */
		public final void addToolId(int toolId) {
			if (toolIds == null) {
				toolIds = new HashSet<Integer>();
			}
			
			toolIds.add(Integer.valueOf(toolId));
		}
	}

	public static interface ToolCheckListener {
		public void onChecked(FuzelTools tools);
	}

	public static interface SaveListener {
        public void onSuccess();
        public void onFailure(Throwable e);
	}

	public static interface FuzelLoadListener {
		public void onLoaded();
		public void onFailed();
	}

	public static interface DeleteListener {
        public void onDeleted();
        public void onFailed(Throwable e);
	}

	public static interface FuzelActionListener {
		public void onDuplicated(CollageTemplate loadable1);
		public void onFailed();
	}

	public static interface AllFuzelsListener {
        public void onLoaded(List<CollageTemplate> loadables);
        public void onFailed(Throwable e);
	}

	public static interface SingleFuzelListener {
        public void onLoaded(CollageTemplate loadable);
	}

	public static FuzelManager getInstance() {
		if (instance == null) {
			synchronized (lock) {
				if (instance == null) {
					instance = new FuzelManager();
				}
			}
		}

		return instance;
	}

	/**
	 * Later calls hand back the cached list itself. Otherwise it is loaded from disk and cached
	 * only if the listener is still reachable.
	 */
	public final void loadFuzels(AllFuzelsListener listener) {
		if (fuzels != null) {
			listener.onLoaded(fuzels);
		} else {
			new LoadAllFuzelsTask(listener).executeCompat(new Void[0]);
		}
	}

	/**
	 * The cache is skipped while fuzels is null. Only the first cached entry with
	 * this id is removed, and the background task is queued even when none matched.
	 */
	public final void deleteFuzel(String fuzelId, DeleteListener listener) {
		if (fuzels != null) {
			CollageTemplate toRemove = null;
			for (CollageTemplate f : fuzels) {
				if (f.fuzelId.equals(fuzelId)) {
					toRemove = f;
					break;
				}
			}

			if (toRemove != null) {
				fuzels.remove(toRemove);
			}
        }

		new DeleteFuzelTask(listener).executeCompat(new String[] { fuzelId });
	}

	/**
	 * All tasks hold their listener weakly, so the caller must keep its own reference until a
	 * callback arrives, or it is silently skipped.
	 */
	public static void duplicateFuzel(CollageTemplate src, final FuzelActionListener listener) {
		new FuzelSaveTask(listener).executeCompat(new CollageTemplate[] { src });
	}

	public static void saveFuzel(CollageTemplate loadable, boolean genThumb, boolean thumbOverwrite,
			final SaveListener listener) {
		// runInBackground reads these three values by index, so their order must stay as is.
		new SaveFuzelTask(listener).executeCompat(loadable, genThumb, thumbOverwrite);
	}

	public static void loadFuzel(CollageTemplate loadable, FuzelLoadListener listener) {
		new LoadFuzelTask(listener).executeCompat(loadable, true);
	}

	public static void checkPurchases(CollageTemplate loadable, boolean duplicated,
			ToolCheckListener listener) {
		// duplicated is passed to ProjectStorage.checkPurchases as its copy flag.
		new ToolCheckTask(listener).executeCompat(loadable, duplicated);
	}

	static final class ToolCheckTask extends ContextAsyncTask {
		private WeakReference<ToolCheckListener> listenerRef;
		
		public ToolCheckTask(ToolCheckListener listener) {
			super(null);
			listenerRef = new WeakReference<FuzelManager.ToolCheckListener>(listener);
		}
		
		@Override
		public Object runInBackground(Object[] param) throws Exception {
			CollageTemplate l = (CollageTemplate) param[0];
			boolean copy = (Boolean) param[1];
			return ProjectStorage.checkPurchases(l, copy);
		}

		@Override
        public void onSuccess(Object loadable1) {
            FuzelTools result = (FuzelTools) loadable1;
            super.onSuccess(result);

            ToolCheckListener listener = null;
            if (listenerRef != null) {
                listener = listenerRef.get();
            }

            if (listener != null) {
                listener.onChecked(result);
            }
        }

		@Override
		public void onError(Throwable e) {
			super.onError(e);

			if (listenerRef != null) {
				listenerRef.get();
			}
		}
	}

	static final class LoadFuzelTask extends ContextAsyncTask {
		WeakReference<FuzelLoadListener> listenerRef;

		public LoadFuzelTask(FuzelLoadListener listener) {
			super(null);
			listenerRef = new WeakReference<FuzelManager.FuzelLoadListener>(listener);
		}

		@Override
		public Object runInBackground(Object[] param) throws Exception {
			CollageTemplate l = (CollageTemplate) param[0];
			return ProjectStorage.duplicateProject(l);
		}

		@Override
		public void onSuccess(Object loadable1) {
			CollageTemplate project = (CollageTemplate) loadable1;
			super.onSuccess(project);

			// Update fuzel list if it exists on memory
			FuzelManager instance = getInstance();
			// set() leaves the list size unchanged and the loop breaks right after it, so the
			// iterator is not invalidated. A replaced entry keeps its position; only an appended
			// one triggers a sort.
			if (instance.fuzels != null) {
				boolean foundKnownFuzel = false;
				for (CollageTemplate knownFuzel : instance.fuzels) {
					if (knownFuzel.fuzelId.equals(project.fuzelId)) {
						foundKnownFuzel = true;
						
						// Replace the old fuzel with the new one
						instance.fuzels.set(instance.fuzels.indexOf(knownFuzel), project);
						break;
					}
				}

				if (!foundKnownFuzel) {
					// If we have a fuzel list, add this one to the list to make it appear on User
					// page.
					instance.fuzels.add(project);

					// Always sort the list as it must be in DESC order
					ProjectStorage.sortProjects(instance.fuzels);
				}
			} else {
				// If fuzels is null then we haven't loaded anything from disk yet. Just add this
				// project to a new list. Any loaders later will also update again the new list.
				instance.fuzels = new ArrayList<CollageTemplate>();
				instance.fuzels.add(project);
			}

			// No callback when the listener has been collected.
			if (listenerRef.get() != null) {
				listenerRef.get().onLoaded();
			}
		}

		@Override
		public void onError(Throwable e) {
			super.onError(e);

			if (listenerRef.get() != null) {
				listenerRef.get().onFailed();
			}
		}
	}

	static final class SaveFuzelTask extends GenericTask {
		CollageTemplate fuzel;
		boolean generateThumbnail;
		boolean overwrite;
		WeakReference<SaveListener> callbackRef;

		@Override
		public Object runInBackground(Object[] arg0) throws Exception {
			// Stored on the background thread and read later in onSuccess; generateThumbnail and
			// overwrite keep their false defaults until this runs.
			fuzel = (CollageTemplate) arg0[0];
			generateThumbnail = (Boolean) arg0[1];
			overwrite = (Boolean) arg0[2];

			ProjectStorage.saveProject(fuzel);
			return fuzel;
		}

		@Override
		public void onSuccess(Object output) {
			CollageTemplate fuzel = (CollageTemplate) output;
			super.onSuccess(fuzel);

			Crashlytics.log(Log.INFO, "FuzelSave", "Saved fuzel successfully");

			// Update internal store
			FuzelManager instance = getInstance();
			if (instance.fuzels != null) {
				boolean foundKnownFuzel = false;
				for (CollageTemplate knownFuzel : instance.fuzels) {
					if (knownFuzel.fuzelId.equals(fuzel.fuzelId)) {
						foundKnownFuzel = true;
						
						// Replace the old fuzel with the new one
						instance.fuzels.set(instance.fuzels.indexOf(knownFuzel), fuzel);
						break;
					}
				}

				if (!foundKnownFuzel) {
					// If we have a fuzel list, add this one to the list to make it appear on User
					// page.
					instance.fuzels.add(fuzel);

					// Always sort the list as it must be in DESC order
					ProjectStorage.sortProjects(instance.fuzels);
				}
			} else {
				// If fuzels is null then we haven't loaded anything from disk yet. Just add this
				// project to a new list. Any loaders later will also update again the new list.
				instance.fuzels = new ArrayList<CollageTemplate>();
				instance.fuzels.add(fuzel);
			}

			SaveListener listener = null;
			if (callbackRef != null) {
				listener = callbackRef.get();
			}

			// With a thumbnail requested, the caller hears back only after the thumbnail step, and
			// a thumbnail failure reports onFailure(null) although the project itself was saved.
			if (generateThumbnail) {
				// Perform thumbnail generation first and notify user on success

				final SaveListener resListener = listener;
				CollageThumbLoader.getInstance().submit(this.fuzel, overwrite,
                        new CollageThumbLoader.ThumbCallback() {

                            @Override
                            public void onSuccess() {
                                if (resListener != null) {
                                    resListener.onSuccess();
                                }
                            }

                            @Override
                            public void onFailure() {
                                ErrorLogger.logError("FuzelSave", "Failed to generate fuzel thumbnail", null);

                                if (resListener != null) {
                                    resListener.onFailure(null);
                                }
                            }
                        });
			} else {
				// No thumbnail requested, notify the caller directly
				if (listener != null) {
					listener.onSuccess();
				}
			}
		}

		@Override
		public void onError(Throwable e) {
			super.onError(e);
			ErrorLogger.logError("FuzelSave", "Failed to save fuzel", e);
			
			SaveListener listener = null;
			if (callbackRef != null) {
				listener = callbackRef.get();
			}
			
			if (listener != null) {				
				listener.onFailure(e);
			}
		}

		public SaveFuzelTask(SaveListener listener) {
			callbackRef = new WeakReference<FuzelManager.SaveListener>(listener);
		}
	}

	static final class FuzelSaveTask extends GenericTask {
		WeakReference<FuzelActionListener> listenerRef;

		@Override
		public Object runInBackground(Object[] params) throws Exception {
			CollageTemplate src = ((CollageTemplate[]) params)[0];
			return ProjectStorage.duplicateProject(src);
		}

		@Override
		public void onSuccess(Object result) {
			CollageTemplate loadable1 = (CollageTemplate) result;
			super.onSuccess(loadable1);

            FuzelActionListener listener = null;
            if (listenerRef != null) {
                listener = listenerRef.get();
            }

            // The cached list is updated only while the listener is still reachable, and before it
            // is notified.
            if (listener != null) {
                FuzelManager instance = getInstance();
                if (instance.fuzels != null) {
                    boolean foundKnownFuzel = false;
                    for (CollageTemplate knownFuzel : instance.fuzels) {
                        if (knownFuzel.fuzelId.equals(loadable1.fuzelId)) {
                            foundKnownFuzel = true;

                            // Replace the old fuzel with the new one
                            instance.fuzels.set(instance.fuzels.indexOf(knownFuzel), loadable1);
                            break;
                        }
                    }

                    if (!foundKnownFuzel) {
                        // If we have a fuzel list, add this one to the list to make it appear on User
                        // page.
                        instance.fuzels.add(loadable1);

                        // Always sort the list as it must be in DESC order
                        ProjectStorage.sortProjects(instance.fuzels);
                    }
                } else {
                    // If fuzels is null then we haven't loaded anything from disk yet. Just add this
                    // project to a new list. Any loaders later will also update again the new list.
                    instance.fuzels = new ArrayList<CollageTemplate>();
                    instance.fuzels.add(loadable1);
                }

                listener.onDuplicated(loadable1);
            }
		}

		@Override
		public void onError(Throwable e) {
			super.onError(e);
			FuzelActionListener listener = null;
			if (listenerRef != null) {
				listener = listenerRef.get();
			}

			if (listener != null) {
				listener.onFailed();
			}
		}

		public FuzelSaveTask(FuzelActionListener listener) {
			listenerRef = new WeakReference<FuzelManager.FuzelActionListener>(listener);
		}
	}

	static final class DeleteFuzelTask extends GenericTask {
        WeakReference<DeleteListener> listenerRef;

        @Override
		public Object runInBackground(Object[] params) throws Exception {
			String fuzelPath = ((String[]) params)[0];
			return ProjectStorage.deleteProject(fuzelPath);
		}

		@Override
        public void onSuccess(Object output) {
            // onDeleted is called whatever boolean the background step returns.
            Boolean fuzel = (Boolean) output;
            super.onSuccess(fuzel);

            DeleteListener listener = null;
            if (listenerRef != null) {
                listener = listenerRef.get();
            }

            if (listener != null) {
                fuzel.booleanValue();
                listener.onDeleted();
            }
        }

		@Override
		public void onError(Throwable e) {
			super.onError(e);

			DeleteListener listener = null;
			if (listenerRef != null) {
				listener = listenerRef.get();
			}

			if (listener != null) {
				listener.onFailed(e);
			}
		}

		public DeleteFuzelTask(DeleteListener listener) {
			listenerRef = new WeakReference<FuzelManager.DeleteListener>(listener);
		}
	}

	/**
	 * Load project corresponding to the specified file path
	 */
	public static final class LoadSingleFuzelTask extends GenericTask {
        WeakReference<SingleFuzelListener> listenerRef;

        @Override
		public Object runInBackground(Object[] params) throws Exception {
			String fuzelPath = ((String[]) params)[0];
			return ProjectStorage.loadProject(fuzelPath);
		}

		@Override
        public void onSuccess(Object result) {
            CollageTemplate project = (CollageTemplate) result;
            super.onSuccess(project);

            SingleFuzelListener listener = null;
            if (listenerRef != null) {
                listener = listenerRef.get();
            }

            // The cache is updated only while the listener is still reachable.
            if (listener != null) {
                FuzelManager instance = getInstance();
                if (instance.fuzels != null) {
                    boolean foundKnownFuzel = false;
                    for (CollageTemplate knownFuzel : instance.fuzels) {
                        if (knownFuzel.fuzelId.equals(project.fuzelId)) {
                            foundKnownFuzel = true;

                            // Replace the old fuzel with the new one
                            instance.fuzels.set(instance.fuzels.indexOf(knownFuzel), project);
                            break;
                        }
                    }

                    if (!foundKnownFuzel) {
                        // If we have a fuzel list, add this one to the list to make it appear on User
                        // page.
                        instance.fuzels.add(project);

                        // Always sort the list as it must be in DESC order
                        ProjectStorage.sortProjects(instance.fuzels);
                    }
                } else {
                    // If fuzels is null then we haven't loaded anything from disk yet. Just add this
                    // project to a new list. Any loaders later will also update again the new list.
                    instance.fuzels = new ArrayList<CollageTemplate>();
                    instance.fuzels.add(project);
                }

                listener.onLoaded(project);
            }
		}

		@Override
		public void onError(Throwable e) {
			super.onError(e);

			if (listenerRef != null) {
				listenerRef.get();
			}
		}

		public LoadSingleFuzelTask(SingleFuzelListener listener) {
			listenerRef = new WeakReference<FuzelManager.SingleFuzelListener>(listener);
		}
	}

	static final class LoadAllFuzelsTask extends GenericTask {
		WeakReference<AllFuzelsListener> listenerRef;

		@Override
		public Object runInBackground(Object[] params) throws Exception {
			return ProjectStorage.loadAllProjects();
		}

		@Override
		public void onSuccess(Object output) {
			List<CollageTemplate> projects = (List<CollageTemplate>) output;
			super.onSuccess(projects);

			AllFuzelsListener listener = null;
			if (listenerRef != null) {
				listener = listenerRef.get();
			}

			// Without a live listener the result is dropped and the next loadFuzels reads from
			// disk again.
			if (listener != null) {
				FuzelManager instance = FuzelManager.instance;
				// Replaces the whole list, including entries that saves added before this load
				// finished.
				instance.fuzels = projects;

				listener.onLoaded(projects);
			}
		}

		@Override
		public void onError(Throwable e) {
			super.onError(e);

			AllFuzelsListener listener = null;
			if (listenerRef != null) {
				listener = listenerRef.get();
			}

			if (listener != null) {
				listener.onFailed(e);
			}
		}

		public LoadAllFuzelsTask(AllFuzelsListener listener) {
			listenerRef = new WeakReference<FuzelManager.AllFuzelsListener>(listener);
		}
	}
}
