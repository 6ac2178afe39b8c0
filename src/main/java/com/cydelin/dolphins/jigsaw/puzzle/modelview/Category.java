package com.cydelin.dolphins.jigsaw.puzzle.modelview;

/**
 * A category of puzzles: its images lie in assets categories/name, their previews under the same
 * file names in previews/name.
 */
public class Category {

	public String categoryName;
	public String categoryLocationInAssetFolder;
	public String categoryPreviewsLocationInAssetFolder;

	public Category(String categoryName) {
		this.categoryName = categoryName;
		this.categoryLocationInAssetFolder = "categories/" + categoryName;
		this.categoryPreviewsLocationInAssetFolder = "previews/" + categoryName;
	}
}
