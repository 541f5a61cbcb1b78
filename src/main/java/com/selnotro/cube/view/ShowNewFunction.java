/*
 * Shows a swipeable walkthrough built from every image in an asset folder, one page per image. The
 * scroll layout's page callback keeps a page indicator in step with the current page. A start
 * button appears only on the last page; it opens the admin screen and closes the walkthrough.
 */
package com.selnotro.cube.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import bo.boframework.app.Activity.BoBaseActivity;

import com.zaldara.amp.android.R;
import com.selnotro.cube.activity.AdminActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ShowNewFunction extends BoBaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.help_navigation_activity_main);
		start_land=(Button)findViewById(R.id.start_land);
		scrollLayout = (JScrollLayout) findViewById(R.id.scroll_layout);
		// The callback reads pageIndicatorView and imgs when a page changes; both are assigned
		// further down in onCreate.
		scrollLayout.setPageListener(new JScrollLayout.PageListener() {
			@Override
			public void page(int page) {
				System.out.println("page===>" + page);
				pageIndicatorView.setCurrentPage(page);
				// Only the last page shows the button: with three images, page 2 shows it and
				// pages 0 and 1 hide it.
				if(page==imgs.size()-1){
					start_land.setVisibility(Button.VISIBLE);
				}else{

					start_land.setVisibility(Button.GONE);
				}
			}
		});
		start_land.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ShowNewFunction.this, AdminActivity.class);
				startActivity(intent);
				// Finishing removes the walkthrough from the back stack, so Back from the admin
				// screen does not return here.
				ShowNewFunction.this.finish();
			}
		});
		pageIndicatorView = (JPageIndicatorView) this.findViewById(R.id.boPageIndicatorView);
		// Page order follows the order of the names that the asset listing returns.
		imgs = getAssetsFilelist(this, path);
		for (String str : imgs) {
			View view = View.inflate(this, R.layout.help_navigation_onepage, null);
			ImageView image = (ImageView) view.findViewById(R.id.image);
			// Each file is opened relative to the asset root by joining the folder and the file
			// name, for example image/navigation/a.png.
			Bitmap bitmap = BitmapFactory.decodeStream(readAssets(this, path + "/" + str));
			image.setImageBitmap(bitmap);
			scrollLayout.addView(view);
		}
		// The indicator's page count matches the number of pages just added.
		pageIndicatorView.setTotalPage(imgs.size());
		//first page indicator
		pageIndicatorView.setCurrentPage(0);
	}

	private JScrollLayout scrollLayout;

	private JPageIndicatorView pageIndicatorView;

	private List<String> imgs;

	private String path = "image/navigation";

	private Button start_land;

	/**
	 * Returns null when the asset cannot be opened, after printing the stack trace.
	 */
	public InputStream readAssets(Context context, String name) {
		InputStream is = null;
		AssetManager am = context.getAssets();
		try {
			is = am.open(name);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return is;
	}

	/**
	 * Copies the names that the asset manager lists directly under path into a new list; these are
	 * bare names, not full paths.
	 */
	public List<String> getAssetsFilelist(Context context, String path) {
		List<String> list = new ArrayList<String>();
		AssetManager am = context.getAssets();
		String imageName[] = null;
		try {
			imageName = am.list(path);
		} catch (IOException e) {
			e.printStackTrace();
		}
		for (String str : imageName) {
			list.add(str);
		}
		return list;
	}

}
