/*
 * Holds a user account mapped from JSON keys through Gson, including a personnel id, the sifre
 * field, an active flag and connection details. It is parceled with writeValue/readValue, which
 * tag each value's type and allow nulls. Identity is by id alone, and isValid treats any positive
 * id as a loaded user.
 */
package net.belrilor.demirbas.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class User implements Parcelable {

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
    @Expose
    @SerializedName("TB_KULLANICI_ID")
    private int id;
    @Expose
    @SerializedName("KLL_PERSONEL_ID")
    private int personelId;
    @Expose
    @SerializedName("resimId")
    private int resimId;
    @Expose
    @SerializedName("KLL_TANIM")
    private String tanim;
    @Expose
    @SerializedName("KLL_KOD")
    private String kod;
    @Expose
    @SerializedName("KLL_SIFRE")
    private String sifre;
    /**
     * Boxed, so it can be null when the key is missing. isAktif() and getAktif() both return it
     * unchanged, so callers that unbox it must check for null first.
     */
    @Expose
    @SerializedName("KLL_AKTIF")
    private Boolean isAktif;
    @Expose
    @SerializedName("KLL_MAIL")
    private String mail;
    @Expose
    @SerializedName("apiVer")
    private String apiVer;
    @Expose
    @SerializedName("dbName")
    private String dbName;

    /**
     * Each readValue result is cast back to the type written at the same position in
     * writeToParcel, so the two methods must keep the same order. The int fields were boxed when
     * written and are never null, so unboxing them here cannot throw.
     */
    protected User(Parcel in) {
        id = (Integer) in.readValue(Integer.class.getClassLoader());
        personelId = (Integer) in.readValue(Integer.class.getClassLoader());
        resimId = (Integer) in.readValue(Integer.class.getClassLoader());
        tanim = (String) in.readValue(String.class.getClassLoader());
        kod = (String) in.readValue(String.class.getClassLoader());
        sifre = (String) in.readValue(Object.class.getClassLoader());
        isAktif = (Boolean) in.readValue(Boolean.class.getClassLoader());
        mail = (String) in.readValue(String.class.getClassLoader());
        apiVer = (String) in.readValue(String.class.getClassLoader());
        dbName = (String) in.readValue(String.class.getClassLoader());
    }

    public User() {
    }

    /**
     * Sets only kod and sifre. id stays 0, so isValid returns false until an id is assigned.
     */
    public User(String kodu, String sifre) {
        this.kod = kodu;this.sifre = sifre;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTanim() {
        return tanim;
    }

    public void setTanim(String tanim) {
        this.tanim = tanim;
    }

    public String getKod() {
        return kod;
    }

    public void setKod(String kod) {
        this.kod = kod;
    }

    public String getSifre() {
        return sifre;
    }

    public void setSifre(String sifre) {
        this.sifre = sifre;
    }


    public Boolean isAktif() {
        return isAktif;
    }

    public void setAktif(Boolean isAktif) {
        this.isAktif = isAktif;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public int getResimId() {
        return resimId;
    }

    public void setResimId(int resimId) {
        this.resimId = resimId;
    }

    public Boolean getAktif() {
        return isAktif;
    }

    public String getApiVer() {
        return apiVer;
    }

    public void setApiVer(String apiVer) {
        this.apiVer = apiVer;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public int getPersonelId() {
        return personelId;
    }

    public void setPersonelId(int personelId) {
        this.personelId = personelId;
    }

    /**
     * writeValue records each value's type, so null strings and a null isAktif come back as null
     * in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeValue(personelId);
        dest.writeValue(resimId);
        dest.writeValue(tanim);
        dest.writeValue(kod);
        dest.writeValue(sifre);
        dest.writeValue(isAktif);
        dest.writeValue(mail);
        dest.writeValue(apiVer);
        dest.writeValue(dbName);
    }

    /**
     * An id of 0, as left by the no-argument constructor and the kod/sifre constructor, counts as
     * not valid.
     */
    public boolean isValid() {
        return id > 0;
    }

    /**
     * Takes the first character of each word split on single spaces and keeps at most two: "Ali
     * Veli Can" gives "AV", "Ali" gives "A", blank text gives "". It uses kod when tanim is null.
     * If both are null, the StringBuilder constructor throws.
     */
    public String getFirstChars() {
        String[] ss = new StringBuilder(tanim == null?kod:tanim).toString().split(" ");
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i<ss.length; i++){
            if(ss[i].length() > 0)
                sb.append(ss[i].substring(0,1));
        }
        return (sb.length()>1)?sb.toString().substring(0,2):sb.toString();
    }

    /**
     * Compares ids only. A null or non-User argument throws inside the try, the stack trace is
     * printed, and the result is false.
     */
    @Override
    public boolean equals(Object obj) {
        try {
            return ((User) obj).id == id;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Returns id, matching equals.
     */
    @Override
    public int hashCode() {
        return id;
    }
}
