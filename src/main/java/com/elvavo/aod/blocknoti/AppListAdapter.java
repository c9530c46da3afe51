/*
 * Lists package names as rows with an icon, label and checkbox; a row is checked when its package
 * is in the blocked-app table, and tapping the row toggles that. The constructor loads every
 * blocked package name into the static blockedPackages list; each click updates the list and the
 * table together, then rebinds the row so the checkbox reads the list again. Icons load through
 * this adapter's own Picasso instance with an IconDownloader handler, fed "pname" URIs, and the
 * row layout follows the dark theme setting.
 */
package com.elvavo.aod.blocknoti;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.raizlabs.android.dbflow.sql.language.SQLite;

import com.squareup.picasso.Picasso;
import com.elvavo.aod.R;
import com.elvavo.aod.apps.AppLabelResolver;
import com.elvavo.aod.apps.BlockedApp;
import com.elvavo.aod.apps.BlockedAppTable;
import com.elvavo.aod.apps.IconDownloader;
import com.elvavo.aod.common.AppSettings;

import java.util.ArrayList;
import java.util.List;

public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.ViewHolder> {
	private List<String> packageNames;
	/**
	 * Static and replaced by each new adapter, so all instances and outside readers share the
	 * snapshot taken by the most recent constructor.
	 */
	public static List<String> blockedPackages;
	private ItemClickListener listener;
	private Context context;
	/**
	 * Built per adapter rather than shared, which is why shutdown must be called to end its
	 * threads.
	 */
	private Picasso picasso;

	public AppListAdapter(Context context, ArrayList<String> packageNames, ItemClickListener listener) {
		this.context = context;
		this.packageNames = packageNames;
		this.listener = listener;

		Picasso.Builder builder = new Picasso.Builder(context);
		builder.addRequestHandler(new IconDownloader(context));
		picasso = builder.build();

		// Selects only the packageName column, which is all the list needs.
		List<BlockedApp> blockedApps = SQLite.select(BlockedAppTable.packageName).from(BlockedApp.class).queryList();
		blockedPackages = new ArrayList<>();

		for (BlockedApp blockedApp : blockedApps) {
			blockedPackages.add(blockedApp.getPackageName());
		}
	}

	@Override
	public int getItemCount() {
		return packageNames.size();
	}

	/** Ends the icon loader's threads; call it when the screen that owns this list is destroyed. */
	public void shutdown() {
		picasso.shutdown();
	}

	/**
	 * Keeps the given list without copying it and does not reload blockedPackages, so the checked
	 * state survives filtering.
	 */
	public void updatePackages(List<String> packageNames) {
		this.packageNames = packageNames;
		notifyDataSetChanged();
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, final int position) {
		AppLabelResolver resolver = new AppLabelResolver(context);
		final String packageName = packageNames.get(position);
		holder.bind(packageName, listener, position);

		// Load the icon of the app through its package name
		Uri uri = Uri.fromParts("pname", packageName, null);
		picasso.load(uri).into(holder.iconView);
		holder.appNameView.setText(resolver.getAppLabel(packageName));

		// Uses the in-memory list, not the database, so a delete that has not finished yet does
		// not flicker the box.
		holder.checkBox.setChecked(blockedPackages.contains(packageName));

		holder.root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checkbox, set from blockedPackages at bind time, decides the direction:
				// checked removes the row from the list and deletes it asynchronously, unchecked
				// adds it and saves a new row.
				if (holder.checkBox.isChecked()) {
					blockedPackages.remove(packageName);
					SQLite.delete(BlockedApp.class).where(BlockedAppTable.packageName.eq(packageName)).async().execute();
				} else {
					blockedPackages.add(packageName);
					new BlockedApp(packageName).save();
				}
				// Uses the position captured at bind time; the rebind sets the checkbox from the
				// updated list.
				notifyItemChanged(position);
			}
		});
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view;
		Context context = parent.getContext();
		// The dark mode setting decides which item layout is used
		AppSettings appSettings = new AppSettings(context);
		appSettings.load();
		try {
			if (!appSettings.darkTheme) {
				view = LayoutInflater.from(context).inflate(R.layout.item_blocknoti, parent, false);
			} else {
				view = LayoutInflater.from(context).inflate(R.layout.item_blocknoti_dark, parent, false);
			}
		} catch (Exception e) {
			// On any error fall back to the light layout
			e.printStackTrace();
			view = LayoutInflater.from(context).inflate(R.layout.item_blocknoti, parent, false);
		}
		return new ViewHolder(view);
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		private CheckBox checkBox;
		private TextView appNameView;
		private ImageView iconView;
		RelativeLayout root;

		public ViewHolder(View itemView) {
			super(itemView);
			checkBox = itemView.findViewById(R.id.checkbox);
			appNameView = itemView.findViewById(R.id.tv_appname);
			iconView = itemView.findViewById(R.id.iv_icon);
			root = itemView.findViewById(R.id.root);
		}

		public void bind(final String packageName, final ItemClickListener listener, final int position) {
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reports getAdapterPosition at click time, which is RecyclerView.NO_POSITION
					// (-1) if the row is no longer in the adapter.
					listener.onItemClick(getAdapterPosition());
				}
			});
		}
	}

	public interface ItemClickListener {
		void onItemClick(int position);
	}
}
