/*
 * Represents one playlist that ORMLite stores in the play_list table, that Gson reads from JSON,
 * and that can be passed between Android components as a Parcelable. Only some fields are
 * persisted or mapped from JSON. Sharing details, selection, the product list, cover URL and both
 * bitmaps live only in memory and in the parcel. It also paints a cover image: a blank canvas with
 * four placeholder tiles, onto which one full-size image or up to four quadrant images are drawn.
 * Timestamps are held as epoch seconds and turned into Date objects and yyyy/MM/dd text on demand.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;

import com.milador.musicplayalong.R;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@DatabaseTable(tableName = Playlist.TABLE_NAME)
public class Playlist implements Parcelable {

	/**
	 * Column names used by the DatabaseField annotations below; changing a value renames the
	 * stored column, so existing tables would no longer match.
	 */
	public static final String FIELD_CREATE_DATETIME = "pl_create_datetime";

	public static final String FIELD_MODIFY_DATETIME = "pl_modify_datetime";

	public static final String FIELD_ORDER = "pl_order";

	public static final String FIELD_PINNED = "pl_pinned";

	public static final String FIELD_PLAYLIST_ID = "pl_id";

	public static final String FIELD_PLAYLIST_NAME = "pl_name";

	public static final String FIELD_STATUS = "pl_status";

	public static final String TABLE_NAME = "play_list";

	/**
	 * Rebuilds a Playlist through the protected Parcel constructor, which reads fields in the
	 * order writeToParcel wrote them.
	 */
	public static final Parcelable.Creator<Playlist> CREATOR = new Parcelable.Creator<Playlist>() {
		@Override
		public Playlist createFromParcel(Parcel source) {
			return new Playlist(source);
		}

		@Override
		public Playlist[] newArray(int size) {
			return new Playlist[size];
		}
	};

	/**
	 * Primary key of the table (id = true) and the "playlist_id" JSON value, so two playlists with
	 * the same id map to the same row.
	 */
	@SerializedName("playlist_id")
	@Expose
	@DatabaseField(columnName = FIELD_PLAYLIST_ID, id = true)
	private String id;
	@SerializedName("name")
	@Expose
	@DatabaseField(columnName = FIELD_PLAYLIST_NAME)
	private String name;
	@SerializedName("create_datetime")
	@Expose
	@DatabaseField(columnName = FIELD_CREATE_DATETIME)
	private long createDateTime;
	@SerializedName("modify_datetime")
	@Expose
	@DatabaseField(columnName = FIELD_MODIFY_DATETIME)
	private long modifyDateTime;
	/**
	 * Persisted locally but carries no JSON annotations, so it is not read from the server
	 * payload.
	 */
	@DatabaseField(columnName = FIELD_PINNED)
	private boolean pinned;
	/**
	 * Read from JSON under "products" but has no DatabaseField, so it is not saved in the
	 * play_list table.
	 */
	@SerializedName("products")
	@Expose
	private List<PlaylistProductTable> playlistProducts;
	@SerializedName("order")
	@Expose
	@DatabaseField(columnName = FIELD_ORDER)
	private int order;
	/**
	 * Saved in the table but not mapped from JSON.
	 */
	@DatabaseField(columnName = FIELD_STATUS)
	private int status;
	/**
	 * From here on, fields have no database or JSON annotations; they exist only in memory and in
	 * the parcel.
	 */
	private String sharedId;
	private String sharedByUserId;
	private String sharedByUserName;
	private String sharedByUserAvatar;
	private String sharedDateTime;
	private boolean selected;
	/**
	 * Starts as an empty ArrayList, but setList and the parcel constructor can replace it with
	 * another List type or with null; getList handles both.
	 */
	private List<ProductV3> list = new ArrayList<>();
	/**
	 * Zero means unset to getProductsCount, which then falls back to the list size.
	 */
	private int productsCount;
	private String cover;
	/**
	 * Mutable cover canvas created by setBlankCoverBitmap and painted by the setCoverBitmap
	 * overloads.
	 */
	private Bitmap coverBitmap;
	private Bitmap userAvatarBitmap;

	public Playlist() {

	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; adding, removing or reordering
	 * a field in one method without the other shifts every later value.
	 */
	protected Playlist(Parcel in) {
		this.id = in.readString();
		this.name = in.readString();
		this.createDateTime = in.readLong();
		this.modifyDateTime = in.readLong();
		// Booleans travel as one byte, and any non-zero byte reads as true.
		this.pinned = in.readByte() != 0;
		this.playlistProducts = in.createTypedArrayList(PlaylistProductTable.CREATOR);
		this.order = in.readInt();
		this.status = in.readInt();
		this.sharedId = in.readString();
		this.sharedByUserId = in.readString();
		this.sharedByUserName = in.readString();
		this.sharedByUserAvatar = in.readString();
		this.sharedDateTime = in.readString();
		this.selected = in.readByte() != 0;
		// createTypedArrayList gives back an ArrayList, or null when a null list was written.
		this.list = in.createTypedArrayList(ProductV3.CREATOR);
		this.productsCount = in.readInt();
		this.cover = in.readString();
		// Bitmaps are Parcelable and come back whole; a bitmap written as null reads back as null.
		this.coverBitmap = in.readParcelable(Bitmap.class.getClassLoader());
		this.userAvatarBitmap = in.readParcelable(Bitmap.class.getClassLoader());
	}

	public Bitmap getCoverBitmap() {
		return coverBitmap;
	}

	/**
	 * Does nothing if a cover already exists or no context is given, so it never wipes a painted
	 * cover. Otherwise it makes a 267x368 ARGB bitmap filled with the g1 color and paints the four
	 * grid tiles in the t2 color.
	 */
	public void setBlankCoverBitmap(Context context) {
		if (coverBitmap == null && context != null) {
			// Every rectangle below is computed from these fixed dimensions, not from screen
			// density.
			coverBitmap = Bitmap.createBitmap(267, 368, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(coverBitmap);
			canvas.drawColor(ContextCompat.getColor(context, R.color.g1));
			Paint paint = new Paint();
			paint.setColor(ContextCompat.getColor(context, R.color.t2));
			// Positions 0 to 3 fill a 2x2 grid: 0 top-left, 1 top-right, 2 bottom-left, 3
			// bottom-right.
			for (int i = 0; i < 4; i++) {
				Rect rect = getCoverRectByPosition(i, coverBitmap.getWidth(), coverBitmap.getHeight());
				canvas.drawRect(rect, paint);
			}
		}
	}

	public Bitmap getUserAvatarBitmap() {
		return userAvatarBitmap;
	}

	public void setUserAvatarBitmap(Bitmap userAvatarBitmap) {
		this.userAvatarBitmap = userAvatarBitmap;
	}

	/**
	 * Ensures a blank cover exists first, which needs a non-null context when no cover has been
	 * made yet. It then scales the whole source bitmap (null source rect) into one rectangle
	 * inside a gap-wide border, covering any tiles already drawn.
	 */
	public void setCoverBitmap(Context context, Bitmap bitmap) {
		if (coverBitmap == null || !coverBitmap.isMutable()) {
			setBlankCoverBitmap(context);
		}
		Canvas canvas = new Canvas(coverBitmap);
		Rect rect = getSingleCoverRect(coverBitmap.getWidth(), coverBitmap.getHeight());
		canvas.drawBitmap(bitmap, null, rect, null);
	}

	/**
	 * Like the single-image form, but it paints into the quadrant chosen by position, 0 to 3. The
	 * other quadrants keep their placeholder or earlier image, so four calls build a 2x2 mosaic.
	 */
	public void setCoverBitmap(Context context, Bitmap bitmap, int position) {
		if (coverBitmap == null || !coverBitmap.isMutable()) {
			setBlankCoverBitmap(context);
		}
		Canvas canvas = new Canvas(coverBitmap);
		Rect rect = getCoverRectByPosition(position, coverBitmap.getWidth(), coverBitmap.getHeight());
		canvas.drawBitmap(bitmap, null, rect, null);
	}

	/**
	 * Splits the cover into a 2x2 grid with gaps of width/50 around and between tiles. For
	 * 267x368: gap 5, tile width (267-15)/2 = 126, tile height (368-15)/2 = 176. Position 3 is
	 * column 1, row 1, giving Rect(136, 186, 262, 362).
	 */
	private static Rect getCoverRectByPosition(int position, int coverWidth, int coverHeight) {
		int column = position % 2;
		// The integer division already truncates, so positions above 3 give rows past the bottom
		// edge of the cover.
		int row = (int) Math.floor(position / 2);
		int gap = coverWidth / 50;
		int singleWidth = (coverWidth - 3 * gap) / 2;
		int singleHeight = (coverHeight - 3 * gap) / 2;
		int left = gap + (gap + singleWidth) * column;
		int top = gap + (gap + singleHeight) * row;
		return new Rect(left, top, left + singleWidth, top + singleHeight);
	}

	/**
	 * One rectangle inset by the same gap on each side; for 267x368 the gap is 5, giving Rect(5,
	 * 5, 262, 363).
	 */
	private static Rect getSingleCoverRect(int coverWidth, int coverHeight) {
		int gap = coverWidth / 50;
		return new Rect(gap, gap, gap + (coverWidth - 2 * gap), gap + (coverHeight - 2 * gap));
	}

	public boolean isPinned() {
		return pinned;
	}

	public void setPinned(boolean pinned) {
		this.pinned = pinned;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * Returns the stored list itself when it is an ArrayList, so edits to the result change this
	 * playlist. Otherwise it returns a new ArrayList copy, empty when the list is null, whose
	 * edits do not reach the playlist.
	 */
	public ArrayList<ProductV3> getList() {
		if (list instanceof ArrayList) {
			return (ArrayList<ProductV3>) list;
		}
		ArrayList<ProductV3> arrayList = new ArrayList<>();
		if (list != null) {
			arrayList.addAll(list);
		}
		return arrayList;
	}

	public void setList(List<ProductV3> list) {
		this.list = list;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public long getCreateDateTime() {
		return createDateTime;
	}

	public void setCreateDateTime(long createDateTime) {
		this.createDateTime = createDateTime;
	}

	/**
	 * Stored values are epoch seconds, multiplied by 1000 for Date's milliseconds; zero, the unset
	 * default, and negatives give null.
	 */
	public Date getCreateDateTimeObject() {
		if (getCreateDateTime() > 0) {
			return new Date(getCreateDateTime() * 1000);
		}
		return null;
	}

	/**
	 * Returns null when the create time is unset, otherwise the date as yyyy/MM/dd in the default
	 * locale and time zone.
	 */
	public String getCreateDateTimeText() {
		Date date = getCreateDateTimeObject();
		if (date != null) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
			return dateFormat.format(date);
		}
		return null;
	}

	public Date getModifyDateTimeObject() {
		if (getModifyDateTime() > 0) {
			return new Date(getModifyDateTime() * 1000);
		}
		return null;
	}

	public long getModifyDateTime() {
		return modifyDateTime;
	}

	public void setModifyDateTime(long modifyDateTime) {
		this.modifyDateTime = modifyDateTime;
	}

	/**
	 * Same rule as the create-date text: null for an unset stamp, otherwise yyyy/MM/dd.
	 */
	public String getModifyDateTimeText() {
		Date date = getModifyDateTimeObject();
		if (date != null) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
			return dateFormat.format(date);
		}
		return null;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public List<PlaylistProductTable> getPlaylistProducts() {
		return playlistProducts;
	}

	/**
	 * Collects product ids in list order into a new list, which is empty when playlistProducts is
	 * null or empty; null ids from entries are kept as they are.
	 */
	public List<String> getPlayListProductIds() {
		List<String> list = new ArrayList<>();
		if (playlistProducts != null && playlistProducts.size() > 0) {
			for (PlaylistProductTable table : playlistProducts) {
				list.add(table.getProductId());
			}
		}
		return list;
	}

	public void setPlaylistProducts(List<PlaylistProductTable> playlistProducts) {
		this.playlistProducts = playlistProducts;
	}

	public String getSharedByUserAvatar() {
		return sharedByUserAvatar;
	}

	public void setSharedByUserAvatar(String sharedByUserAvatar) {
		this.sharedByUserAvatar = sharedByUserAvatar;
	}

	public String getSharedByUserId() {
		return sharedByUserId;
	}

	public void setSharedByUserId(String sharedByUserId) {
		this.sharedByUserId = sharedByUserId;
	}

	public String getSharedByUserName() {
		return sharedByUserName;
	}

	public void setSharedByUserName(String sharedByUserName) {
		this.sharedByUserName = sharedByUserName;
	}

	public String getSharedDateTime() {
		return sharedDateTime;
	}

	public void setSharedDateTime(String sharedDateTime) {
		this.sharedDateTime = sharedDateTime;
	}

	public String getSharedId() {
		return sharedId;
	}

	public void setSharedId(String sharedId) {
		this.sharedId = sharedId;
	}

	/**
	 * A zero count counts as unset and is replaced by the size of getList, then cached. For
	 * example, with three products and setProductsCount(0), the first call stores and returns 3;
	 * later list changes are not seen until the count is reset to zero.
	 */
	public int getProductsCount() {
		if (productsCount == 0) {
			productsCount = getList() == null ? 0 : getList().size();
		}
		return productsCount;
	}

	public void setProductsCount(int productsCount) {
		this.productsCount = productsCount;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Field order must match the Parcel constructor exactly. Typed lists are written through their
	 * elements' own Parcelable code, and the bitmaps as Parcelables with the same flags.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.id);
		dest.writeString(this.name);
		dest.writeLong(this.createDateTime);
		dest.writeLong(this.modifyDateTime);
		dest.writeByte(this.pinned ? (byte) 1 : (byte) 0);
		dest.writeTypedList(this.playlistProducts);
		dest.writeInt(this.order);
		dest.writeInt(this.status);
		dest.writeString(this.sharedId);
		dest.writeString(this.sharedByUserId);
		dest.writeString(this.sharedByUserName);
		dest.writeString(this.sharedByUserAvatar);
		dest.writeString(this.sharedDateTime);
		dest.writeByte(this.selected ? (byte) 1 : (byte) 0);
		// Whatever List type is held here is rebuilt as an ArrayList on the reading side.
		dest.writeTypedList(this.list);
		dest.writeInt(this.productsCount);
		dest.writeString(this.cover);
		dest.writeParcelable(this.coverBitmap, flags);
		dest.writeParcelable(this.userAvatarBitmap, flags);
	}
}
