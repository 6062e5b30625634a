/*
 * Holds one slide's title, description, image URL and enabled flag, and lets it travel through
 * Android Parcels. writeToParcel and the private Parcel constructor must use the same field order
 * (title, description, enabled as an int, image URL), because the parcel is read back by position.
 */
package sonic.run.util;

import android.os.Parcel;
import android.os.Parcelable;

public class ProductSlide implements Parcelable {
    private String title;
    private String description;
    private String imageUrl;
    private boolean enabled;

    private ProductSlide(Parcel in) {
        this.title = in.readString();
        this.description = in.readString();
        this.enabled = in.readInt() == 1;
        this.imageUrl = in.readString();
    }

    public ProductSlide() { }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.description);
        // The flag is written as 1 or 0. The reading constructor maps 1 to true and any other
        // value to false.
        dest.writeInt((this.enabled) ? 1 : 0);
        dest.writeString(this.imageUrl);
    }

    /**
     * The Creator is raw, so newArray and createFromParcel return Object. Their typed helpers
     * build the actual ProductSlide arrays and objects.
     */
    public static final Parcelable.Creator<ProductSlide> CREATOR = new Parcelable.Creator() {

        @Override
        public Object[] newArray(int size) {
            return newProductSlideArray(size);
        }

        public ProductSlide[] newProductSlideArray(int size) {
            return new ProductSlide[size];
        }

        @Override
        public Object createFromParcel(Parcel source) {
            return createProductSlide(source);
        }

        public ProductSlide createProductSlide(Parcel source) {
            return new ProductSlide(source);
        }
    };


    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * Boxes the primitive field, so the result is never null.
     */
    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
