/*
 * Holds one player's profile, social-login IDs, avatar data, flags and coin state, and moves it
 * between Android components through Parcel. The parcel constructor and writeToParcel must handle
 * the same fields in the same order, because a Parcel has no field names. Coin balances are
 * computed from the QkCoins object plus a local unsynced delta, with an optional starting-coins
 * deduction tied to a tutorial. Users sort by name, falling back to real name, through a
 * null-tolerant case-insensitive comparison.
 */
package se.brisatra.quizkampen.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

import se.brisatra.quizkampen.act.game.TutorialLifelines4;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.views.tutorial.TutorialView;

@SuppressWarnings("unused")
public class User extends QkModel implements Parcelable, Comparable<User> {

    public boolean fromServer = false;

    /**
     * Needed for Parcelable. The parcel constructor also uses it to rebuild the nested
     * mutualOpponents list, so each opponent is read back as a full User.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(@NonNull final Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(final int size) {
            return new User[size];
        }
    };

    public boolean isNotHuman() {
        return false;
    }

    /**
     * A photo avatar takes precedence. A user with both an avatarCode and a photoAvatar reports
     * false here and true from hasPhotoAvatar.
     */
    public boolean hasAvatar() {
        return !TextUtils.isEmpty(avatarCode) && !hasPhotoAvatar();
    }

    public boolean hasPhotoAvatar() {
        return !TextUtils.isEmpty(photoAvatar);
    }

    //region Constructors

    public User(final long _id, final String _name, final String _avatarCode, final int _nMutualOpponents, final ArrayList<User> _mutualOpponents, @Nullable final String tagLine) {
        super();
        name = _name;
        id = _id;
        avatarCode = _avatarCode;
        nMutualOpponents = _nMutualOpponents;
        mTagLine = tagLine;
        mutualOpponents = _mutualOpponents;
    }

    public User(final long _id, final String _name, final String _avatarCode, @Nullable final String tagLine) {
        super();
        name = _name;
        id = _id;
        avatarCode = _avatarCode;
        mTagLine = tagLine;
    }

    public User(final long _id, final String _name, final String _email, final String _avatarCode, @Nullable final String tagLine) {
        super();
        id = _id;
        name = _name;
        email = _email;
        avatarCode = _avatarCode;
        mTagLine = tagLine;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
     * a field in one method without the other shifts every later read. Booleans come back from
     * single bytes, where any nonzero byte means true.
     */
    public User(@NonNull final Parcel in) {
        super();
        id = in.readLong();
        name = in.readString();
        gender = in.readString();
        facebookId = in.readString();
        email = in.readString();
        avatarCode = in.readString();
        oef = in.readByte() != 0;
        questionContributor = in.readByte() != 0;
        boardGamePlayer = in.readByte() != 0;
        apnToken = in.readString();
        apnTokenUploaded = in.readByte() != 0;
        fulmium = in.readByte() != 0;
        showGift = in.readByte() != 0;
        guest = in.readByte() != 0;
        tvToken = in.readString();
        qkCoins = in.readParcelable(getClass().getClassLoader());
        unsyncedCoins = in.readLong();
        fromServer = in.readByte() != 0;
        realName = in.readString();
        mTagLine = in.readString();
        vkId = in.readString();
        nMutualOpponents = in.readInt();
        // A fresh list is assigned before reading, so mutualOpponents is never null after
        // unparcelling, even if the written list was empty.
        in.readTypedList(mutualOpponents = new ArrayList<>(), CREATOR);
        special = in.readString();
        photoAvatar = in.readString();
    }

    /**
     * Only realName, facebookId and the tag line are set. The display name stays null, which makes
     * compareTo order this user by realName when the other user's name is also null.
     */
    public User ( final String fid, final String name, @Nullable final String tagLine) {
        super();
        realName = name;
        facebookId = fid;
        mTagLine = tagLine;
    }

    //endregion

    private final String mTagLine;
    private long id;
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    private String realName;
    private String avatarCode;
    private String photoAvatar;
    private String email;
    private boolean oef;
    private boolean questionContributor;
    private boolean boardGamePlayer;
    private String gender;
    private String facebookId;
    private String vkId;
    private boolean showGift;
    private boolean fulmium;
    private String apnToken;
    private boolean apnTokenUploaded;
    private boolean guest;
    private String tvToken;
    private QkCoins qkCoins;
    private long unsyncedCoins;
    private String special;
    private int nMutualOpponents;
    private ArrayList<User> mutualOpponents;

    public void setPhotoAvatar(String photoAvatar) {
        this.photoAvatar = photoAvatar;
    }

    public long getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getApnTokenDeprecated() {
        return apnToken;
    }

    public void setApnTokenDeprecated(String apnToken) {
        this.apnToken = apnToken;
    }

    public String getAvatarCode() {
        return avatarCode;
    }

    /**
     * Downloads the photoAvatar URL off the main thread. The view is made visible and given the
     * result in onPostExecute, which runs on the main thread.
     */
    public void setPhotoAvatarForView(@NonNull final ImageView view) {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... voids) {
                return FeoGraphicsHelper.getBitmapFromURL(photoAvatar);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                view.setVisibility(View.VISIBLE);
                view.setImageBitmap(bitmap);
            }
        }.execute();
    }

    public void setAvatarCode(String avatarCode) {
        this.avatarCode = avatarCode;
    }

    public boolean isApnTokenUploaded() {
        return this.apnTokenUploaded;
    }

    public void setApnTokenUploaded(final boolean newVal) {
        this.apnTokenUploaded = newVal;
    }

    /**
     * Returns the primitive oef field boxed as Boolean. setOef unboxes its argument, so passing
     * null there throws NullPointerException.
     */
    public Boolean isFeo() {
        return oef;
    }

    public void setOef(Boolean oef) {
        this.oef = oef;
    }

    public boolean isQuestionContributor() {
        return questionContributor;
    }

    public void setQuestionContributor(boolean questionContributor) {
        this.questionContributor = questionContributor;
    }

    public boolean isBoardGamePlayer() {
        return boardGamePlayer;
    }

    public void setBoardGamePlayer(boolean boardGamePlayer) {
        this.boardGamePlayer = boardGamePlayer;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public String getVkId() { return vkId; }

    public void setVkId(String vkId) {
        this.vkId = vkId;
    }

    /**
     * Needs at least three characters. For example, "12" counts as not connected, and "123" counts
     * as connected.
     */
    public boolean isConnectedToFacebook(){
        return null != facebookId && facebookId.length() > 2;
    }

    public boolean isConnectedToVk() {
        return null != vkId && vkId.length() > 2;
    }

    public void setShowGift(final boolean _showGift) { showGift = _showGift; }

    public boolean showGift() { return showGift; }

    public int getnMutualOpponents() { return nMutualOpponents; }

    public ArrayList<User> getMutualOpponents() { return mutualOpponents; }

    public boolean isFulmium() { return fulmium; }

    public void setFulmium(boolean isFulmium) { this.fulmium = isFulmium; }

    @Override
    public int compareTo(@NonNull User another) {
        int res = nullSafeStringComparator(this.name,another.name);
        if ( null == name && null == another.name )
            res = nullSafeStringComparator(this.realName,another.realName);
        return res;
    }

    public static int nullSafeStringComparator(String one, String two) {
        // The XOR is true when exactly one argument is null. The null one then sorts before the
        // other. With two nulls the result is 0, and only with two non-null values is
        // compareToIgnoreCase reached.
        if (((one == null) ^ (two == null)) != false) {
            return (one == null) ? -1 : 1;
        } else {
            return (one == null && two == null) ? 0 : one.compareToIgnoreCase(two);
        }
    }

    public String getRealName() { return realName;  }

    public void setRealName(String realName) { this.realName = realName; }

    public String getTvToken() { return tvToken; }

    public void setTvToken(String tvToken) { this.tvToken = tvToken; }

    /**
     * Builds a new QkCoins instead of changing the current one. Code still holding the object
     * returned earlier by getCoins keeps the old values.
     */
    public void setCoins(final long coins, final long coinsToGenerate, final long coinsNextGeneration) {
        QkCoins newCoins = new QkCoins();
        newCoins.nCoins = coins;
        newCoins.nCoinsToGenerate = coinsToGenerate;
        newCoins.nextCoinGenerationTime = coinsNextGeneration;
        this.qkCoins = newCoins;
    }


    /**
     * Normally returns the full balance. For a product code other than 1, and while tutorial 4 is
     * not recorded as seen, it returns the balance minus the starting coins instead.
     */
    public long getCurrentCoins(@NonNull final Context context, @NonNull final QkSettingsHelper qkSettingsHelper) {
        long balance = getCoinsAfterTutorialRattle();

        if ( ProductHelper.getProduct(context) != 1
                && !TutorialView.isSeen(context, 4, TutorialLifelines4.SEEN_TIME)) {
            balance = getCoinsBeforeTutorialRattle(qkSettingsHelper);
        }
        return balance;
    }

    /**
     * Subtracts the starting coins and clamps the result at zero. For example, 20 unsynced plus
     * 100 coins minus 50 starting coins gives 70. With 200 starting coins the result is 0, not
     * -80.
     */
    public long getCoinsBeforeTutorialRattle(@NonNull final QkSettingsHelper qkSettingsHelper) {
        long balance = getCoinsAfterTutorialRattle();
        balance -= qkSettingsHelper.getStartingCoins();

        if ( balance < 0 ) {
            balance = 0;
        }

        return balance;
    }

    /**
     * Needs qkCoins to be set, through setCoins or the parcel, because nCoins is read from it
     * directly. Unsynced coins may be negative, and they are added as they are.
     */
    public long getCoinsAfterTutorialRattle() {

        // Get currently unsynced
        long balance = getUnsyncedCoins();
        balance += qkCoins.nCoins;

        return balance;
    }

    public QkCoins getCoins() { return qkCoins; }

    public void setCoins(QkCoins qkCoins) { this.qkCoins = qkCoins;}

    public long getUnsyncedCoins() {
        return unsyncedCoins;
    }

    public void setUnsyncedCoins(long unsyncedCoins) {
        this.unsyncedCoins = unsyncedCoins;
    }

    /**
     * Adds a delta to the local unsynced amount, while setUnsyncedCoins replaces it.
     * getCoinsAfterTutorialRattle counts this amount on top of the coins in qkCoins.
     */
    public void updateUnsyncedCoins(long coins) {
        this.unsyncedCoins += coins;
    }

    public void setSpecial(String special) {
        this.special = special;
    }
    public String getSpecial() { return special; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull final Parcel parcel, final int i) {
        parcel.writeLong(id);
        parcel.writeString(name);
        parcel.writeString(gender);
        parcel.writeString(facebookId);
        parcel.writeString(email);
        parcel.writeString(avatarCode);
        parcel.writeByte((byte) (oef ? 1 : 0));     //if oef == true, byte == 1
        parcel.writeByte((byte) (questionContributor ? 1 : 0));     //if questionContributor == true, byte == 1
        parcel.writeByte((byte) (boardGamePlayer ? 1 : 0));     //if boardGamePlayer == true, byte == 1
        parcel.writeString(apnToken);
        parcel.writeByte((byte) (apnTokenUploaded ? 1 : 0));     //if apnTokenUploaded == true, byte == 1
        parcel.writeByte((byte) (fulmium ? 1 : 0));     //if fulmium == true, byte == 1
        parcel.writeByte((byte) (showGift ? 1 : 0));     //if showGift == true, byte == 1
        parcel.writeByte((byte) (guest ? 1 : 0));     //if guest == true, byte == 1
        parcel.writeString(tvToken);
        parcel.writeParcelable(qkCoins, 0);
        parcel.writeLong(unsyncedCoins);
        parcel.writeByte((byte) (fromServer ? 1 : 0));
        parcel.writeString(realName);
        parcel.writeString(mTagLine);
        parcel.writeString(vkId);
        parcel.writeInt(nMutualOpponents);
        parcel.writeTypedList(mutualOpponents);
        parcel.writeString(special);
        parcel.writeString(photoAvatar);
    }

    public String getTagLine() {
        // The literal text "null" is treated like an empty tag line, so callers get "" in both
        // cases and never null.
        if (TextUtils.isEmpty(mTagLine) || mTagLine.contentEquals("null")) {
            return "";
        }
        return mTagLine;
    }
}
