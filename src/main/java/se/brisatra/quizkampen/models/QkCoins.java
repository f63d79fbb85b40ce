package se.brisatra.quizkampen.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The player's coin balance: coins owned, coins still to be generated and the time (epoch ms) of
 * the next free generation.
 */
public class QkCoins implements Parcelable {

    public long nCoins;
    public long nCoinsToGenerate;
    public long nextCoinGenerationTime;

    public static final Creator<QkCoins> CREATOR = new Creator<QkCoins>() {
        @Override
        public QkCoins createFromParcel(Parcel in) {
            QkCoins coins = new QkCoins();
            coins.nCoins = in.readLong();
            coins.nCoinsToGenerate = in.readLong();
            coins.nextCoinGenerationTime = in.readLong();
            return coins;
        }

        @Override
        public QkCoins[] newArray(int size) {
            return new QkCoins[size];
        }
    };

    public QkCoins() {
    }

    /**
     * The server gives the seconds left until the next generation; this turns them into an epoch
     * time in milliseconds. A null or NaN count is taken as 0.
     */
    public static long generateFutureCoinsGenerationTime(Double secondsFromNow) {
        double seconds = secondsFromNow == null || secondsFromNow.isNaN() ? 0 : secondsFromNow;
        return System.currentTimeMillis() + (long) (seconds * 1000);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(nCoins);
        dest.writeLong(nCoinsToGenerate);
        dest.writeLong(nextCoinGenerationTime);
    }
}
