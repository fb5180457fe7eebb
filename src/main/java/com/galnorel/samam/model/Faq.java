/*
 * Help entry that can be passed between screens as a Parcelable; MainActivity reads it from a
 * row's tag to open FaqDetailFragment. Fields go into and out of the parcel in the order id,
 * question, answer, link.
 */
package com.galnorel.samam.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A help-center entry (database nodes FAQS, FAQS_AR): the answer is HTML; a link, when present,
 * is shown instead of it.
 */
public class Faq implements Parcelable {

    private Integer id;
    private String question;
    private String answer;
    private String link;

    protected Faq(Parcel in) {
        // id is a boxed Integer that may be null, so it goes through readValue and writeValue,
        // which record a null as well as a number; readInt could not carry a null.
        id = (Integer) in.readValue(Integer.class.getClassLoader());
        question = in.readString();
        answer = in.readString();
        link = in.readString();
    }

    public Integer getId() {
        return id;
    }

    public String getQuestion() {
        return question;
    }

    public String getAnswer() {
        return answer;
    }

    public String getLink() {
        return link;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay paired with readValue in the constructor, in the same position.
        dest.writeValue(id);
        dest.writeString(question);
        dest.writeString(answer);
        dest.writeString(link);
    }

    public static final Creator<Faq> CREATOR = new Creator<Faq>() {
        @Override
        public Faq createFromParcel(Parcel in) {
            return new Faq(in);
        }

        @Override
        public Faq[] newArray(int size) {
            return new Faq[size];
        }
    };
}
