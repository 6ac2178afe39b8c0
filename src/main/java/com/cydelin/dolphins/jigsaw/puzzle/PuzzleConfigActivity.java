/*
 * Lets the player pick a grid size for one puzzle image and start or resume it. The image location
 * arrives as an intent extra, and a seek bar sets the dimension, which is saved to shared
 * preferences and mirrored in UIApplication.puzzleDim. Whether Resume is offered depends on a
 * saved-progress file per image and dimension. Both launch buttons open PlayPuzzleActivity with
 * request code 11. A RESULT_OK return marks the puzzle solved, deletes that file and closes the
 * screen. The preview and blurred bitmaps live in static UIApplication fields that this activity
 * fills, refills on resume and recycles when leaving.
 */
package com.cydelin.dolphins.jigsaw.puzzle;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cydelin.dolphins.jigsaw.puzzle.enums.PuzzleGameState;
import com.cydelin.dolphins.jigsaw.puzzle.utilities.ScalingPhotos;
import com.cydelin.dolphins.jigsaw.puzzle.utilities.ScalingUtilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class PuzzleConfigActivity extends Activity {

    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    /**
     * Side length of the square grid, so the piece count is its square; kept in sync with the seek
     * bar, the preferences and UIApplication.puzzleDim.
     */
    int lastPuzzleDimensionPlayed;
    Button btnResume, btnPlay;
    ImageView btnClose;
    RelativeLayout rlRoot;
    ImageView imgBgd;
    SeekBar seekBar;
    TextView txtPuzzleDimension, txtSettingsTitle;
    /**
     * Asset path of the chosen image, taken from the launching intent and passed on to the play
     * screen and to the save-file path.
     */
    String puzzleGameLocation = "";
    ImageView imgPreview;

    /**
     * Decodes a whole asset into a bitmap with no scaling; returns null when opening or reading
     * throws IOException.
     */
    Bitmap getBitmapFromAsset(String strName)
    {
        AssetManager assetManager = getAssets();

        InputStream istr = null;
        Bitmap bitmap = null;
        try {
            istr = assetManager.open(strName);
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * A save file at the path built from location and dimension means a game in progress. Then
     * Resume is shown and Play gets the restart background; otherwise Resume is removed from the
     * layout and Play gets the play background.
     */
    void resolveButtonsState(String puzzleGameAssetFolder, int puzzleGameDimension)
    {
        File file = new File(((UIApplication)getApplicationContext()).path(puzzleGameAssetFolder, puzzleGameDimension));
        if (file.exists()) {
            btnResume.setVisibility(View.VISIBLE);
            btnPlay.setBackgroundResource(R.drawable.btn_restart_selector);
        }
        else
        {
            btnPlay.setBackgroundResource(R.drawable.btn_play_selector);
            btnResume.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_puzzle_config);

        // Sets static flags on PuzzlesByCategory that that screen reads later.
        PuzzlesByCategory.refreshOnBack = true;
        prefs = getSharedPreferences("shared_prefs", MODE_PRIVATE);
        editor = prefs.edit();
        // Falls back to a 4 x 4 grid when no size has been saved yet.
        lastPuzzleDimensionPlayed = prefs.getInt("lastPuzzleDimensionPlayed",4);//set the default
        UIApplication.puzzleDim = lastPuzzleDimensionPlayed;
        PuzzlesByCategory.lockedForPressedCategory = false;
        PuzzlesByCategory.firePuzzleInterstitial = false;

        Intent intent = getIntent();
        puzzleGameLocation = intent.getStringExtra("puzzleGameLocationInAssetFolder");

        rlRoot = (RelativeLayout)findViewById(R.id.rlRoot);
        imgBgd = (ImageView)findViewById(R.id.imgBgd);

        btnPlay = (Button) findViewById(R.id.btnPlay);
        btnResume = (Button) findViewById(R.id.btnResume);

        btnClose = (ImageView) findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        imgPreview = (ImageView) findViewById(R.id.imgPreview);
        txtSettingsTitle = (TextView) findViewById(R.id.txtSettingsTitle);
        ((UIApplication)getApplicationContext()).setCustomFontText(txtSettingsTitle, true);
        txtPuzzleDimension = (TextView) findViewById(R.id.txtPuzzleDimension);
        // Shows the size as "n x n = n*n", e.g. 4 gives 4 x 4 = 16 followed by the pieces label.
        txtPuzzleDimension.setText(getString(R.string.txt_puzzle_dim) + " " + String.format("%d x %d = %d " + getString(R.string.txt_puzzle_pieces), lastPuzzleDimensionPlayed, lastPuzzleDimensionPlayed, lastPuzzleDimensionPlayed * lastPuzzleDimensionPlayed));

        seekBar = (SeekBar) findViewById (R.id.seekBar);
        // The seek bar counts from a 3 x 3 grid, so progress is dimension minus 3, e.g. 4 becomes
        // progress 1.
        seekBar.setProgress(lastPuzzleDimensionPlayed - 3);
        try {
            // The two size arguments are 70% of the screen width and seven times that, e.g. width
            // 1080 gives 756 and 7560. If the ScalingUtilities route throws anything, the catch
            // falls back to ScalingPhotos.readImage with the same sizes. The blurred copy is
            // loaded on both paths.
            UIApplication.puzzleGameImage = ScalingUtilities.createScaledBitmapFromAsset(getApplicationContext(), puzzleGameLocation, (UIApplication.screenWidth * 70)/100, (UIApplication.screenWidth * 70)/10, ScalingUtilities.ScalingLogic.FIT);
            UIApplication.bluredBitmap = ScalingPhotos.readBlurryImage(getApplicationContext(), puzzleGameLocation, (UIApplication.screenWidth * 70)/100, (UIApplication.screenWidth * 70)/10);
        }
        catch (Exception e)
        {
            UIApplication.puzzleGameImage = ScalingPhotos.readImage(getApplicationContext(), puzzleGameLocation, (UIApplication.screenWidth * 70)/100, (UIApplication.screenWidth * 70)/10);
            UIApplication.bluredBitmap = ScalingPhotos.readBlurryImage(getApplicationContext(), puzzleGameLocation, (UIApplication.screenWidth * 70)/100, (UIApplication.screenWidth * 70)/10);
        }

        // Without a decoded image there is nothing to preview, and both launch buttons below do
        // nothing.
        if (UIApplication.puzzleGameImage != null)
        {
            imgPreview.setImageBitmap(UIApplication.puzzleGameImage);
        }

        // Sets the buttons for the restored dimension before any listener can change it.
        resolveButtonsState(puzzleGameLocation, lastPuzzleDimensionPlayed);

        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // A selected puzzle still in NONE or VIDEO_WATCHED is moved to PAUSED, in memory
                // and through savePuzzleGameState keyed by its category path and ID. This happens
                // before the image check, so it is saved even when no activity is launched. Any
                // other state is left unchanged.
                if (UIApplication.selectedPuzzleGame != null && (UIApplication.selectedPuzzleGame.puzzleGameState == PuzzleGameState.NONE || UIApplication.selectedPuzzleGame.puzzleGameState == PuzzleGameState.VIDEO_WATCHED))
                {
                    UIApplication.selectedPuzzleGame.puzzleGameState = PuzzleGameState.PAUSED;
                    ((UIApplication)getApplicationContext()).savePuzzleGameState(PuzzleConfigActivity.this, ((UIApplication)getApplicationContext()).path(UIApplication.selectedPuzzleGame.puzzleGameCategory.categoryName), UIApplication.selectedPuzzleGame.puzzleGameID, PuzzleGameState.PAUSED);
                }

                Intent intent = new Intent(PuzzleConfigActivity.this, PlayPuzzleActivity.class);
                if (UIApplication.puzzleGameImage != null)
                {
                    intent.putExtra("puzzleDimension", lastPuzzleDimensionPlayed);
                    intent.putExtra("puzzleGameLocation", puzzleGameLocation);
                    // Play sends mode 100 and Resume sends 101; the two paths otherwise send the
                    // same extras.
                    intent.putExtra("puzzleGameMode", 100);
                    startActivityForResult(intent, 11);

                    //fire the game_sound
                    ((UIApplication)getApplicationContext()).playSound(115);
                }
            }
        });

        imgBgd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Reloads the tiled background with true, whereas onResume passes false.
                if (rlRoot != null)
                    ((UIApplication)getApplicationContext()).loadTiledBackground(rlRoot, true);
            }
        });

        btnResume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(PuzzleConfigActivity.this, PlayPuzzleActivity.class);
                if (UIApplication.puzzleGameImage != null)
                {
                    intent.putExtra("puzzleDimension", lastPuzzleDimensionPlayed);
                    intent.putExtra("puzzleGameLocation", puzzleGameLocation);
                    // Same launch as Play but with mode 101 and no state change on the selected
                    // puzzle.
                    intent.putExtra("puzzleGameMode", 101);
                    startActivityForResult(intent, 11);

                    //fire the game_sound
                    ((UIApplication)getApplicationContext()).playSound(115);
                }
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Keeps the last progress value reported by the bar.
            int progress = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {

                ((UIApplication) getApplicationContext()).playSound(111);
                progress = progresValue;
                progress = Math.round(progress/1)*1;
                seekBar.setProgress(progress);
                // Maps progress back to a dimension, e.g. progress 2 gives 5, shown as 5 x 5 = 25.
                // The value is written to preferences so the next visit starts from it.
                lastPuzzleDimensionPlayed = progress+3;
                UIApplication.puzzleDim = lastPuzzleDimensionPlayed;
                editor.putInt("lastPuzzleDimensionPlayed",lastPuzzleDimensionPlayed);
                editor.commit();
                editor.apply(); // save the values on a separate thread.

                txtPuzzleDimension.setText(getString(R.string.txt_puzzle_dim) + " " + String.format("%d x %d = %d " + getString(R.string.txt_puzzle_pieces), lastPuzzleDimensionPlayed, lastPuzzleDimensionPlayed, lastPuzzleDimensionPlayed * lastPuzzleDimensionPlayed));

                // Saves are per dimension, so moving the bar can show or hide Resume.
                resolveButtonsState(puzzleGameLocation, lastPuzzleDimensionPlayed);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only results from the play screen started with request code 11 are handled, and only
        // RESULT_OK closes this screen.
        if (requestCode == 11) // if the puzzle activity was started
        {
            if(resultCode == RESULT_OK) // and if result is OK
            {
                if (UIApplication.selectedPuzzleGame != null)
                {
                    // Writes SOLVED only when it is not already stored, so a replayed puzzle is
                    // not saved again.
                    if (UIApplication.selectedPuzzleGame.puzzleGameState != PuzzleGameState.SOLVED)
                    {
                        UIApplication.selectedPuzzleGame.puzzleGameState = PuzzleGameState.SOLVED;
                        ((UIApplication)getApplicationContext()).savePuzzleGameState(PuzzleConfigActivity.this, ((UIApplication)getApplicationContext()).path(UIApplication.selectedPuzzleGame.puzzleGameCategory.categoryName), UIApplication.selectedPuzzleGame.puzzleGameID, PuzzleGameState.SOLVED);
                    }

                    // Removes the in-progress save for the solved size, so reopening this screen
                    // at that size offers Play rather than Resume.
                    File file = new File(((UIApplication)getApplicationContext()).path(puzzleGameLocation, lastPuzzleDimensionPlayed));
                    if (file.exists()) {
                        deleteRecursive(file);
                    }
                }
                // Runs on RESULT_OK even when no puzzle is selected.
                finish();
            }
        }
    }

    /**
     * Deletes depth first, children before their parent, because File.delete removes only empty
     * directories.
     */
    void deleteRecursive(File fileOrDirectory)
    {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The save file may have been written or removed while the play screen was open, so the
        // buttons are recomputed on every return.
        if (puzzleGameLocation != null)
            resolveButtonsState(puzzleGameLocation, lastPuzzleDimensionPlayed);

        if (rlRoot != null)
            ((UIApplication)getApplicationContext()).loadTiledBackground(rlRoot, false);

        // The bitmaps may have been cleared by onStop or onBackPressed, so each is rebuilt when
        // null. This path uses only the ScalingUtilities call, with no fallback.
        if (UIApplication.puzzleGameImage == null) {
            UIApplication.puzzleGameImage = ScalingUtilities.createScaledBitmapFromAsset(getApplicationContext(), puzzleGameLocation, (UIApplication.screenWidth * 70) / 100, (UIApplication.screenWidth * 70) / 10, ScalingUtilities.ScalingLogic.FIT);
        }

        if (UIApplication.bluredBitmap == null) {
            UIApplication.bluredBitmap = ScalingPhotos.readBlurryImage(getApplicationContext(), puzzleGameLocation, (UIApplication.screenWidth * 70) / 100, (UIApplication.screenWidth * 70) / 10);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Recycles the preview only when the activity is finishing. An ordinary stop, such as the
        // play screen covering it, keeps the bitmap for onResume. The field is then nulled so
        // later null checks reload it instead of using a recycled bitmap.
        if (isFinishing())
        {
            if (UIApplication.puzzleGameImage != null && !UIApplication.puzzleGameImage.isRecycled())
                UIApplication.puzzleGameImage.recycle();

            UIApplication.puzzleGameImage = null;
        }
    }

    @Override
    public void onBackPressed()
    {
        // Releases the blurred bitmap before finishing; the back action does not call the
        // superclass.
        if (UIApplication.bluredBitmap != null && !UIApplication.bluredBitmap.isRecycled())
            UIApplication.bluredBitmap.recycle();

        UIApplication.bluredBitmap = null;

        finish();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Repeats the release from onBackPressed for every other way of being destroyed; the
        // isRecycled guard makes a second call harmless.
        if (UIApplication.bluredBitmap != null && !UIApplication.bluredBitmap.isRecycled())
            UIApplication.bluredBitmap.recycle();

        UIApplication.bluredBitmap = null;
    }
}
