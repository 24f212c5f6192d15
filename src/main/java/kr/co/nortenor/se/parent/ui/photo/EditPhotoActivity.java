/*
 * Loads the photo named in the launching intent into the drawing view and wires toolbar buttons
 * for pen colour, pen size, crop and rotation. The confirm button saves the flattened image and
 * returns its path as the activity result. The crop and pen panels exclude each other, because
 * opening one hides the other. The drawing view passes the bitmap's size and offset to the crop
 * overlay after every layout change, so the crop rectangle and the bitmap share coordinates. A
 * missing path or an undecodable file closes the screen with a toast.
 */
package kr.co.nortenor.se.parent.ui.photo;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

import kr.co.nortenor.se.parent.R;
import kr.co.nortenor.se.parent.ui.component.CropView;
import kr.co.nortenor.se.parent.ui.component.PictureEditView;
import kr.co.nortenor.se.parent.util.AppUtils;
import kr.co.nortenor.se.parent.util.BitmapUtils;
import kr.co.nortenor.se.parent.util.ToastUtil;

public class EditPhotoActivity extends AppCompatActivity {
	private PictureEditView pictureEditView;
	private CropView cropView;
	private TextView penColorText;
	private View penColorIndicator;
	private TextView penSizeText;
	private View penSizeIndicator;
	private ImageView cancelButton;
	private ImageView cropButton;
	private View cropToolsContainer;
	private TextView cropCancelText;
	private ImageView confirmButton;
	private TextView cropApplyText;
	private ImageView penButton;
	private View penToolsContainer;
	private View eraseButton;
	private GridLayout penColorGrid;
	private GridLayout penSizeGrid;
	private ImageView rotateCcwButton;
	private ImageView rotateCwButton;
	private File photoFile;

	/**
	 * Grid cells are placed at row i / columns and column i % columns, so the seventh colour (i 6)
	 * with 5 columns sits at row 1, column 1.
	 */
	private int penColorColumns = 5;
	private int penSizeColumns = 3;

	/**
	 * The icon at index i sets a stroke width of i + 1 dp, from 1 to 6 dp, converted to pixels.
	 * When add is false, each view is inserted at the front, which reverses the child order; the
	 * row and column specs still fix where each view sits.
	 */
	private void addPenSizeOptions(int paddingH, int paddingV, boolean add) {
		int[] penSizeIcons = new int[]{
				R.drawable.camera_edit_pen_size1,
				R.drawable.camera_edit_pen_size2,
				R.drawable.camera_edit_pen_size3,
				R.drawable.camera_edit_pen_size4,
				R.drawable.camera_edit_pen_size5,
				R.drawable.camera_edit_pen_size6
		};

		AppUtils utils = AppUtils.getInstance(this);
		for (int i = 0; i < penSizeIcons.length; i++) {
			ImageView view = new ImageView(this);
			view.setPadding(paddingH, paddingV, paddingH, paddingV);
			GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams(
					GridLayout.spec(i / penSizeColumns),
					GridLayout.spec(i % penSizeColumns));
			layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			layoutParams.setGravity(Gravity.CENTER);
			view.setLayoutParams(layoutParams);
			view.setImageResource(penSizeIcons[i]);

			final float size = utils.dpToPx(i + 1);

			view.setOnClickListener(new OnClickListener() {
				// Picking a size also closes the pen panel and clears the pen button's selected
				// state, the same as picking a colour.
				@Override
				public void onClick(View v) {
					pictureEditView.setPenSize(size);
					penButton.setSelected(false);
					penToolsContainer.setVisibility(View.GONE);
				}
			});

			if (add) {
				penSizeGrid.addView(view);
			} else {
				penSizeGrid.addView(view, 0);
			}
		}
	}

	private void addPenColorOptions(int edgeSize) {
		// The two arrays are read in parallel: entry i of the stroke colours outlines colour i.
		// The stroke array must therefore be at least as long as the colour array.
		int[] color_arr = getResources().getIntArray(
				R.array.pen_colors);
		int[] line_color_arr = getResources().getIntArray(
				R.array.pen_stroke_colors);
		for (int i = 0; i < color_arr.length; i++) {
			final int color = color_arr[i];
			final int line_color = line_color_arr[i];
			View view = LayoutInflater.from(this).inflate(
					R.layout.item_pen_color_square, null, false);
			AppUtils utils = AppUtils.getInstance(this);
			GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams(
					GridLayout.spec(i / penColorColumns),
					GridLayout.spec(i % penColorColumns));
			layoutParams.width = edgeSize;
			layoutParams.height = edgeSize;
			int fourPx = utils.dpToPx(4);
			layoutParams.setMargins(fourPx, fourPx, fourPx, fourPx);
			view.setLayoutParams(layoutParams);
			// mutate() gives this square its own drawable state, so changing its fill and stroke
			// leaves the other squares inflated from the same layout unchanged.
			GradientDrawable drawable = (GradientDrawable) view.getBackground().mutate();
			drawable.setColor(color);
			drawable.setStroke(utils.dpToPx(1), line_color);
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pictureEditView.setPenColor(color);
					penButton.setSelected(false);
					penToolsContainer.setVisibility(View.GONE);
				}
			});
			penColorGrid.addView(view);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_edit_photo);

		// A null path finishes the activity before any view is set up, so initViews never runs.
		String photoPath = getIntent().getStringExtra("INTENT_PHOTO_PATH");
		if (photoPath == null) {
			ToastUtil.showToastResource(this, R.string.invalid_access);
			finish();
			return;
		}

		AppUtils utils = AppUtils.getInstance(this);
		int smallestWidthDp = utils.getSmallestWidthDp();
		// Screens narrower than 600dp at their smallest side are locked to portrait; larger
		// screens can rotate.
		if (smallestWidthDp < 600) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		photoFile = new File(photoPath);

		initViews();
	}

	protected void initViews() {
		pictureEditView = (PictureEditView) findViewById(R.id.canvas);
		cropView = (CropView) findViewById(R.id.crop_tool);
		cancelButton = (ImageView) findViewById(R.id.cancel);
		cropButton = (ImageView) findViewById(R.id.crop);
		cropToolsContainer = findViewById(R.id.crop_tools_container);
		cropCancelText = (TextView) findViewById(R.id.crop_cancel);
		cropApplyText = (TextView) findViewById(R.id.crop_apply);
		penButton = (ImageView) findViewById(R.id.pen);
		penToolsContainer = findViewById(R.id.pen_tools_container);
		eraseButton = findViewById(R.id.pen_erase);
		penColorGrid = (GridLayout) findViewById(R.id.pen_color_container);
		penSizeGrid = (GridLayout) findViewById(R.id.pen_size_container);
		rotateCcwButton = (ImageView) findViewById(R.id.ccw);
		rotateCwButton = (ImageView) findViewById(R.id.cw);
		confirmButton = (ImageView) findViewById(R.id.confirm);

		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		Bitmap photoBitmap = BitmapUtils.decodeFile(photoFile.getAbsolutePath());
		// A missing or undecodable photo closes the editor, as a missing path does.
		if (photoBitmap == null) {
			ToastUtil.showToastResource(this, R.string.invalid_access);
			finish();
			return;
		}

		// This call runs during onCreate, before the surface exists, so surfaceCreated scales this
		// bitmap. The starting width 3 is used directly as pixels, while the size grid converts dp
		// to pixels.
		pictureEditView.setPhoto(photoBitmap,
				Color.BLACK, 3);
		// The listener is registered before the surface is created, so the first layout already
		// reaches the crop view.
		pictureEditView
				.setOnSizeChangeListener(new PictureEditView.OnSizeChangeListener() {
					@Override
					public void onSizeChanged(int width, int height, int x,
											  int y) {
						cropView.setImageBounds(width, height, x, y);
					}
				});

		cropButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opening the crop tools closes the pen panel; a second tap hides the crop tools.
				if (cropToolsContainer.getVisibility() == View.GONE) {
					showCropTools();
					penToolsContainer.setVisibility(View.GONE);
					penButton.setSelected(false);
				} else {
					hideCropTools();
				}
			}
		});
		cropCancelText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideCropTools();
			}
		});
		cropApplyText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The crop view's rectangle is passed unchanged to crop. When crop returns false,
				// the crop tools stay open and a toast is shown.
				if (pictureEditView.crop(cropView.getCroppedX(),
						cropView.getCroppedY(), cropView.getCroppedWidth(),
						cropView.getCroppedHeight())) {
					hideCropTools();
				} else {
					ToastUtil.showToastResource(EditPhotoActivity.this,
							R.string.invalid_area);
				}
			}
		});
		rotateCcwButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				pictureEditView.rotateLeft();
			}
		});
		rotateCwButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				pictureEditView.rotateRight();
			}
		});

		eraseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		confirmButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// When saving fails, the screen stays open; otherwise the file path is returned to
				// the caller under this extra and the activity finishes.
				File editedFile = pictureEditView.saveToFile();
				// Without a written file the editor stays open and says so.
				if (editedFile == null) {
					ToastUtil.showToastResource(EditPhotoActivity.this, R.string.upload_fail_create_file);
					return;
				}
				Intent data = new Intent();
				data.putExtra("INTENT_RESULT_PHOTO_PATH",
						editedFile.getAbsolutePath());
				setResult(RESULT_OK, data);
				finish();
			}
		});
		// Pen controls are bound before the grids are filled. Colour squares are 34dp on each
		// side, and size icons get 8dp horizontal and 15dp vertical padding.
		AppUtils utils = AppUtils.getInstance(this);
		bindPenControls();
		addPenColorOptions(utils.dpToPx(34));
		addPenSizeOptions(utils.dpToPx(8), utils.dpToPx(15), true);
	}

	/**
	 * Closing the pen panel also collapses both grids and their indicators, so the panel reopens
	 * collapsed. Opening the colour grid hides the size grid and the reverse, and each also hides
	 * the crop tools.
	 */
	private void bindPenControls() {
		penColorText = (TextView) findViewById(R.id.pen_color);
		penColorIndicator = findViewById(R.id.pen_color_indicator);
		penSizeText = (TextView) findViewById(R.id.pen_size);
		penSizeIndicator = findViewById(R.id.pen_size_indicator);

		penButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (penToolsContainer.getVisibility() == View.GONE) {
					penToolsContainer.setVisibility(View.VISIBLE);
					penButton.setSelected(true);
					hideCropTools();
				} else {
					penToolsContainer.setVisibility(View.GONE);
					penColorGrid.setVisibility(View.GONE);
					penColorIndicator.setVisibility(View.GONE);
					penSizeGrid.setVisibility(View.GONE);
					penSizeIndicator.setVisibility(View.GONE);
					penButton.setSelected(false);
				}
			}
		});
		penColorText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (penColorGrid.getVisibility() == View.GONE) {
					penColorGrid.setVisibility(View.VISIBLE);
					penColorIndicator.setVisibility(View.VISIBLE);
					penSizeGrid.setVisibility(View.GONE);
					penSizeIndicator.setVisibility(View.GONE);
					hideCropTools();
				} else {
					penColorGrid.setVisibility(View.GONE);
					penColorIndicator.setVisibility(View.GONE);
				}
			}
		});
		penSizeText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (penSizeGrid.getVisibility() == View.GONE) {
					penSizeGrid.setVisibility(View.VISIBLE);
					penSizeIndicator.setVisibility(View.VISIBLE);
					penColorGrid.setVisibility(View.GONE);
					penColorIndicator.setVisibility(View.GONE);
					hideCropTools();
				} else {
					penSizeGrid.setVisibility(View.GONE);
					penSizeIndicator.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * The crop overlay is hidden along with its buttons. Pen handlers call this even when the
	 * tools are already hidden, in which case nothing changes.
	 */
	private void hideCropTools() {
		cropToolsContainer.setVisibility(View.GONE);
		cropButton.setSelected(false);
		cropView.setVisibility(View.GONE);
	}

	private void showCropTools() {
		cropToolsContainer.setVisibility(View.VISIBLE);
		cropButton.setSelected(true);
		cropView.setVisibility(View.VISIBLE);
		// The crop rectangle is refreshed each time the tools open, after the crop view is made
		// visible.
		cropView.updateCropRect();
	}
}
