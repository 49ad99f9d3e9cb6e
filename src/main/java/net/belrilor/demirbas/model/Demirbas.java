/*
 * Holds one record's data, mapped to and from JSON keys through Gson's @SerializedName and
 * @Expose, and is passed between Android components as a Parcelable. The parcel constructor and
 * writeToParcel must handle the same fields in the same order. Searching through contains and
 * equality through equals/hashCode both rest on a few key fields: tanim and kod for search, id
 * alone for identity. The public flags selected, printed and printCount are screen state only:
 * they have no JSON annotations and are never written to the parcel.
 */
package net.belrilor.demirbas.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.qualeno.mylib.customListeners.Searchable;

import java.util.ArrayList;
import java.util.List;

public class Demirbas implements Searchable, Parcelable{

    /**
     * Android calls this to rebuild objects from a Parcel, which it does through the protected
     * Parcel constructor below.
     */
    public static final Creator<Demirbas> CREATOR = new Creator<Demirbas>() {
        @Override
        public Demirbas createFromParcel(Parcel in) {
            return new Demirbas(in);
        }

        @Override
        public Demirbas[] newArray(int size) {
            return new Demirbas[size];
        }
    };
    @Expose
    @SerializedName("ResimIDleri")
    private List<Integer> resimIdleri = new ArrayList<>();
    /**
     * These three fields are not parceled. A copy rebuilt from a Parcel always comes back with
     * selected=false, printed=false and printCount=1.
     */
    public boolean selected = false;
    public boolean printed = false;
    public  int printCount = 1;

    public Demirbas() {
    }

    public Demirbas(int id, String kod, String tanim) {
        this.id = id;
        this.kod = kod;
        this.tanim = tanim;
    }

    /**
     * Reads ints and strings in exactly the order writeToParcel writes them. A field added to or
     * moved in one method must change in the other at the same position, or every later value is
     * read into the wrong field.
     */
    protected Demirbas(Parcel in) {
        id = in.readInt();
        kod = in.readString();
        tanim = in.readString();
        tip = in.readString();
        lokasyon = in.readString();
        operatorId = in.readInt();
        operator = in.readString();
        tam_lokasyon = in.readString();
        sayac_guncel_deger = in.readInt();
        sayac_birim = in.readString();
        kategori = in.readString();
        acik_is_emri_sayisi = in.readInt();
        kapali_is_emri_sayisi = in.readInt();
        acik_is_talep_sayisi = in.readInt();
        kapali_is_talep_sayisi = in.readInt();
        durum_kod = in.readInt();
        lokasyonId = in.readInt();
        durum = in.readString();
        marka = in.readString();
        model = in.readString();
        uretimYili = in.readString();
        seriNo = in.readString();
        plaka = in.readString();
        projeId = in.readInt();
        proje = in.readString();
        resimVarsayilanId = in.readInt();
        // readList appends to the list it is given, so a fresh empty list is created first.
        resimIdleri = new ArrayList<>();
        in.readList(resimIdleri, Integer.class.getClassLoader());
    }

    /**
     * Sets kod to an empty string rather than leaving it null, so toString returns just tanim and
     * contains can run its kod check without throwing.
     */
    public Demirbas(String tanimi, int id) {
        this.tanim = tanimi;
        this.id = id;
        kod = "";
    }

    /**
     * Uses the current printCount, so that value has to be set before this is called.
     */
    public Barcode getBarcode(){
        return new Barcode(tanim, kod, printCount);
    }

    @Expose
    @SerializedName("TB_MAKINE_ID")
    private int id;

    @Expose
    @SerializedName("MKN_KOD")
    private String kod;

    @Expose
    @SerializedName("MKN_TANIM")
    private String tanim;

    @Expose
    @SerializedName("MKN_TIP")
    private String tip;

    @Expose
    @SerializedName("MKN_LOKASYON")
    private String lokasyon;

    @Expose
    @SerializedName("MKN_OPERATOR_PERSONEL_ID")
    private int operatorId;

    @Expose
    @SerializedName("MKN_OPERATOR")
    private String operator;
    @Expose
    @SerializedName("MKN_TAM_LOKASYON")
    private String tam_lokasyon;
    @Expose
    @SerializedName("MKN_SAYAC_GUNCEL_DEGER")
    private int sayac_guncel_deger;

    @Expose
    @SerializedName("MKN_SAYAC_BIRIM")
    private String sayac_birim;

    @Expose
    @SerializedName("MKN_KATEGORI")
    private String kategori;

    @Expose
    @SerializedName("MKN_ACIK_ISEMRI_SAYISI")
    private int acik_is_emri_sayisi;

    @Expose
    @SerializedName("MKN_KAPALI_ISEMRI_SAYISI")
    private int kapali_is_emri_sayisi;
    @Expose
    @SerializedName("MKN_ACIK_ISTALEP_SAYISI")
    private int acik_is_talep_sayisi;
    @Expose
    @SerializedName("MKN_KAPALI_ISTALEP_SAYISI")
    private int kapali_is_talep_sayisi;
    @Expose
    @SerializedName("MKN_DURUM_KOD")
    private int durum_kod;

    @Expose
    @SerializedName("MKN_LOKASYON_ID")
    private int lokasyonId;

    @Expose
    @SerializedName("MKN_DURUM")
    private String durum;

    @Expose
    @SerializedName("MKN_MARKA")
    private String marka;

    @Expose
    @SerializedName("MKN_MODEL")
    private String model;
    @Expose
    @SerializedName("MKN_URETIM_YILI")
    private String uretimYili;
    @Expose
    @SerializedName("MKN_SERI_NO")
    private String seriNo;
    @Expose
    @SerializedName("MKN_ARAC_PLAKA")
    private String plaka;
    @Expose
    @SerializedName("MKN_PROJE_ID")
    private int projeId;
    @Expose
    @SerializedName("MKN_PROJE")
    private String proje;
    @Expose
    @SerializedName("ResimVarsayilanID")
    private int resimVarsayilanId;
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getKod() {
        return kod;
    }

    public void setKod(String kod) {
        this.kod = kod;
    }

    public String getTanim() {
        return tanim;
    }

    public void setTanim(String tanim) {
        this.tanim = tanim;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public String getLokasyon() {
        return lokasyon;
    }

    public void setLokasyon(String lokasyon) {
        this.lokasyon = lokasyon;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    /**
     * Returns the path from its first "/" onward, with the slash kept: "A/B/C" gives "/B/C". With
     * no "/", indexOf returns -1 and substring throws, so the whole string is returned. A null
     * value throws too, and null is returned.
     */
    public String getTam_lokasyon() {
        try {
            return tam_lokasyon.substring(tam_lokasyon.indexOf("/"));
        }catch (Exception e){
            e.printStackTrace();
            return tam_lokasyon;
        }
    }

    public void setTam_lokasyon(String tam_lokasyon) {
        this.tam_lokasyon = tam_lokasyon;
    }

    public int getSayac_guncel_deger() {
        return sayac_guncel_deger;
    }

    public void setSayac_guncel_deger(int sayac_guncel_deger) {
        this.sayac_guncel_deger = sayac_guncel_deger;
    }

    public String getSayac_birim() {
        return sayac_birim;
    }

    public void setSayac_birim(String sayac_birim) {
        this.sayac_birim = sayac_birim;
    }

    public String getKategori() {
        return kategori;
    }

    public void setKategori(String kategori) {
        this.kategori = kategori;
    }

    public int getAcik_is_emri_sayisi() {
        return acik_is_emri_sayisi;
    }

    public void setAcik_is_emri_sayisi(int acik_is_emri_sayisi) {
        this.acik_is_emri_sayisi = acik_is_emri_sayisi;
    }

    public int getKapali_is_emri_sayisi() {
        return kapali_is_emri_sayisi;
    }

    public void setKapali_is_emri_sayisi(int kapali_is_emri_sayisi) {
        this.kapali_is_emri_sayisi = kapali_is_emri_sayisi;
    }

    public int getAcik_is_talep_sayisi() {
        return acik_is_talep_sayisi;
    }

    public void setAcik_is_talep_sayisi(int acik_is_talep_sayisi) {
        this.acik_is_talep_sayisi = acik_is_talep_sayisi;
    }

    public int getKapali_is_talep_sayisi() {
        return kapali_is_talep_sayisi;
    }

    public void setKapali_is_talep_sayisi(int kapali_is_talep_sayisi) {
        this.kapali_is_talep_sayisi = kapali_is_talep_sayisi;
    }

    public int getDurum_kod() {
        return durum_kod;
    }

    public void setDurum_kod(int durum_kod) {
        this.durum_kod = durum_kod;
    }

    /**
     * Returns fixed placeholder text in place of a null or empty durum.
     */
    public String getDurum() {
        if(durum == null|| durum.isEmpty())
            return "Durum Bilgisi Yok";
        else
            return durum;
    }

    public void setDurum(String durum) {
        this.durum = durum;
    }

    public String getMarka() {
        return marka;
    }

    public void setMarka(String marka) {
        this.marka = marka;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public int getLokasyonId() {
        return lokasyonId;
    }

    public void setLokasyonId(int lokasyonId) {
        this.lokasyonId = lokasyonId;
    }


    public int getResimVarsayilanId() {
        return resimVarsayilanId;
    }

    public void setResimVarsayilanId(int resimVarsayilanId) {
        this.resimVarsayilanId = resimVarsayilanId;
    }

    public List<Integer> getResimIdleri() {
        return resimIdleri;
    }

    public void setResimIdleri(List<Integer> resimIdleri) {
        this.resimIdleri = resimIdleri;
    }

    /**
     * Copies id, name and full path from the given Lokasyon. A null argument throws a
     * NullPointerException.
     */
    public void setLokasyon(Lokasyon lokasyon) {
        this.lokasyonId = lokasyon.getTb_lokasyon_id();
        this.lokasyon = lokasyon.getLok_tanim();
        this.tam_lokasyon = lokasyon.getLok_tum_yol();
    }

    /**
     * Puts kod first, then tanim, e.g. "K01/Pump". A null field appears as the text "null".
     */
    public String getTanimNKod(){
        return String.format("%s/%s",kod, tanim);
    }

    public String getMarkaModel() {
        return String.format("%s/%s",marka, model);
    }

    public String getUretimYili() {
        return uretimYili;
    }

    public void setUretimYili(String uretimYili) {
        this.uretimYili = uretimYili;
    }

    public String getSeriNo() {
        return seriNo;
    }

    public void setSeriNo(String seriNo) {
        this.seriNo = seriNo;
    }

    public String getAcik_is_emri_sayisi_str(){
        return String.valueOf(acik_is_emri_sayisi);
    }

    public String getAcik_is_talebi_sayisi_str() {
        return String.valueOf(acik_is_talep_sayisi);
    }

    public String getKapali_is_emri_sayisi_str() {
        return String.valueOf(kapali_is_emri_sayisi);
    }

    public String getKapali_is_talep_sayisi_str() {
        return String.valueOf(kapali_is_talep_sayisi);
    }

    /**
     * Compares only id. A null or non-Demirbas argument throws inside the try, and that is
     * reported as false.
     */
    @Override
    public boolean equals(Object obj) {
        try{
            return id == ((Demirbas)obj).id;
        }catch (Exception e){
            return false;
        }
    }

    /**
     * Returns id, which keeps it consistent with equals: equal ids always give equal hashes.
     */
    @Override
    public int hashCode() {
        return id;
    }

    /**
     * For kod "K01" and tanim "Pump" this gives "[K01] Pump". With an empty or null kod it gives
     * tanim alone.
     */
    @Override
    public String toString() {
        if(kod == null || kod.isEmpty()){
            return tanim;
        }
        return String.format("[%s] %s",kod,tanim);
    }

    /**
     * Matches case-insensitively on tanim, then on kod. sequence is lowercased before the try, so
     * it must not be null. If tanim matches, kod is never read; otherwise a null tanim, or a null
     * kod, throws and the result is false.
     */
    @Override
    public boolean contains(String sequence) {
        sequence = sequence.toLowerCase();
        try {
            if (tanim.toLowerCase().contains(sequence) ||
                    kod.toLowerCase().contains(sequence)) {
                return true;
            }
        }catch (Exception e){
            return false;
        }

        return false;
    }

    public String getPlaka() {
        return plaka;
    }

    /**
     * Builds a Lokasyon from the three fields that setLokasyon(Lokasyon) fills, using the raw
     * tam_lokasyon rather than the trimmed value from getTam_lokasyon.
     */
    public Lokasyon getLokasyonAsLokasyon() {
        return new Lokasyon(lokasyonId,lokasyon, tam_lokasyon);
    }

    /**
     * Prefers the default image id when it is positive. Otherwise it uses the first listed id:
     * resimVarsayilanId 0 with list [7, 9] gives 7.
     */
    public int getImage() {
        return (resimVarsayilanId > 0) ? resimVarsayilanId : getFirstImage();
    }

    /**
     * Throws IndexOutOfBoundsException when the list is empty.
     */
    public int getFirstImage() {
        return resimIdleri.get(0);
    }

    public String getProje() {
        return proje;
    }

    public void setProje(String proje) {
        this.proje = proje;
    }

    public int getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(int operatorId) {
        this.operatorId = operatorId;
    }

    public int getProjeId() {
        return projeId;
    }

    public void setProjeId(int projeId) {
        this.projeId = projeId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here is the read order the Parcel constructor expects. The screen-state
     * flags are deliberately left out.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(kod);
        dest.writeString(tanim);
        dest.writeString(tip);
        dest.writeString(lokasyon);
        dest.writeInt(operatorId);
        dest.writeString(operator);
        dest.writeString(tam_lokasyon);
        dest.writeInt(sayac_guncel_deger);
        dest.writeString(sayac_birim);
        dest.writeString(kategori);
        dest.writeInt(acik_is_emri_sayisi);
        dest.writeInt(kapali_is_emri_sayisi);
        dest.writeInt(acik_is_talep_sayisi);
        dest.writeInt(kapali_is_talep_sayisi);
        dest.writeInt(durum_kod);
        dest.writeInt(lokasyonId);
        dest.writeString(durum);
        dest.writeString(marka);
        dest.writeString(model);
        dest.writeString(uretimYili);
        dest.writeString(seriNo);
        dest.writeString(plaka);
        dest.writeInt(projeId);
        dest.writeString(proje);
        dest.writeInt(resimVarsayilanId);
        dest.writeList(resimIdleri);
    }
}
