/*
 * Serializable holder for an image URL, a type flag that is image unless set to icon, and a
 * description; the three-argument constructor fills all fields, and getPhoto returns this same
 * instance.
 */
package com.eltanex.data;

import java.io.Serializable;

public class  Photo implements Serializable{

    public static final int PHOTO_TYPE_ICON = 0;
    public static final int PHOTO_TYPE_IMAGE = 1;

    public String imageUrl;
    public int photoType = PHOTO_TYPE_IMAGE;
    public String description="";


    public Photo(){

    }
    public Photo(String url,int type, String descr){
        imageUrl = url;
        photoType=type;
        description=descr;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setUrl(String url){
        imageUrl = url;
    }

    public Photo getPhoto(){
        return this;
    }
}
