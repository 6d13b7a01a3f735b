package tv.vhx.api.models.video;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

import tv.vhx.api.models.AdditionalImages;
import tv.vhx.api.models.Thumbnail;
import tv.vhx.api.models.item.Item;

public class Video implements Item {
    @SerializedName("id")
    private long id;

    @SerializedName("name")
    private String name;

    @SerializedName("description")
    private String description;

    @SerializedName("created_at")
    private Date createdAt;

    @SerializedName("updated_at")
    private Date updatedAt;

    @SerializedName("thumbnail")
    private Thumbnail thumbnail = new Thumbnail();

    @SerializedName("additional_images")
    private AdditionalImages additionalImages;

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public Date getCreatedAt() {
        return createdAt;
    }

    @Override
    public Date getUpdatedAt() {
        return updatedAt;
    }

    @Override
    public Thumbnail getThumbnail() {
        return thumbnail;
    }

    @Override
    public AdditionalImages getAdditionalImages() {
        return additionalImages;
    }
}
