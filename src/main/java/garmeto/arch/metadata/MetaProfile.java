/*
 * Holds a user profile of nineteen string fields. The no-argument constructor starts a MyProfile
 * root that the setters fill one tag at a time. The String and File constructors parse an existing
 * document and copy each field out of it through init. Values read by init are held only in
 * fields; init does not write them into xml.
 */
package garmeto.arch.metadata;

import garmeto.util.TagExtractor;
import garmeto.util.xml.DOMTag;

import java.io.File;

import org.w3c.dom.Document;

public class MetaProfile extends MetaData {

	/**
	 * Every profile attribute is a string, including age, height and weight, and each one maps to
	 * an XML tag with the same name.
	 */
	private String displayName, gender, age, maritalStatus, birthDate, zodiac, ethnicity, country,
		cityState, religion, language, education, occupation, relationship, height, weight, interest, about, url;
	/**
	 * Raw XML text given to the String constructor. When it is non-empty, init parses it instead
	 * of file.
	 */
	private String data;
	private File file;

	/**
	 * Builds only the root. The fields stay null until their setters run.
	 */
	public MetaProfile() {
		xml= new DOMTag("http://www.appns.example", "MyProfile");
	}

	/**
	 * Parses data immediately, so the fields are set before the constructor returns.
	 */
	public MetaProfile(String data) {
		this.data= data;
		init();
	}

	/**
	 * Same path as the String constructor, but data stays null, so init parses the file.
	 */
	public MetaProfile(File file) {
		this.file= file;

		init();
	}

	private void init() {
		Document doc= null;

		// A null or empty data string falls through to parsing file.
		if(data != null && data.length()> 0)
			doc= DOMTag.parse(data);
		else
			doc= DOMTag.parse(file);

		// Each field is read by its element name, one extraction per field. A tag name changed
		// here must match the name its setter writes.
		displayName= TagExtractor.extractTagValue(doc, "displayName");
		gender= TagExtractor.extractTagValue(doc, "gender");
		age= TagExtractor.extractTagValue(doc, "age");
		maritalStatus= TagExtractor.extractTagValue(doc, "maritalStatus");
		birthDate= TagExtractor.extractTagValue(doc, "birthDate");
		zodiac= TagExtractor.extractTagValue(doc, "zodiac");
		ethnicity= TagExtractor.extractTagValue(doc, "ethnicity");
		country= TagExtractor.extractTagValue(doc, "country");
		cityState= TagExtractor.extractTagValue(doc, "cityState");
		religion= TagExtractor.extractTagValue(doc, "religion");
		language= TagExtractor.extractTagValue(doc, "language");
		education= TagExtractor.extractTagValue(doc, "education");
		occupation= TagExtractor.extractTagValue(doc, "occupation");
		relationship= TagExtractor.extractTagValue(doc, "relationship");
		height= TagExtractor.extractTagValue(doc, "height");
		weight= TagExtractor.extractTagValue(doc, "weight");
		interest= TagExtractor.extractTagValue(doc, "interest");
		about= TagExtractor.extractTagValue(doc, "about");
		url= TagExtractor.extractTagValue(doc, "url");
	}

	/**
	 * Getters return the last value stored by a setter or by init. For a tag missing from the
	 * parsed document, they return whatever extractTagValue gave, with no default applied here.
	 */
	public String getAbout() {
		return about;
	}

	public void setAbout(String about) {
		this.about= about;

		// The declared type is java.lang.String. A null argument throws NullPointerException at
		// getClass() after the field has changed, and every setter in this class behaves the same
		// way.
		xml.appendTag("about", about.getClass().getName(), about, false);
	}

	public String getAge() {
		return age;
	}

	public void setAge(String age) {
		this.age= age;

		xml.appendTag("age", age.getClass().getName(), age, false);
	}

	public String getBirthDate() {
		return birthDate;
	}

	public void setBirthDate(String birthDate) {
		this.birthDate= birthDate;

		// birthDate is stored and tagged exactly as given, with no date parsing or format check.
		xml.appendTag("birthDate", birthDate.getClass().getName(), birthDate, false);
	}

	public String getCityState() {
		return cityState;
	}

	public void setCityState(String cityState) {
		this.cityState= cityState;

		xml.appendTag("cityState", cityState.getClass().getName(), cityState, false);
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country= country;

		xml.appendTag("country", country.getClass().getName(), country, false);
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName= displayName;

		xml.appendTag("displayName", displayName.getClass().getName(), displayName, false);
	}

	public String getEducation() {
		return education;
	}

	public void setEducation(String education) {
		this.education= education;

		xml.appendTag("education", education.getClass().getName(), education, false);
	}

	public String getEthnicity() {
		return ethnicity;
	}

	public void setEthnicity(String ethnicity) {
		this.ethnicity= ethnicity;

		xml.appendTag("ethnicity", ethnicity.getClass().getName(), ethnicity, false);
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender= gender;

		xml.appendTag("gender", gender.getClass().getName(), gender, false);
	}

	public String getInterest() {
		return interest;
	}

	public void setInterest(String interest) {
		this.interest= interest;

		xml.appendTag("interest", interest.getClass().getName(), interest, false);
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language= language;

		xml.appendTag("language", language.getClass().getName(), language, false);
	}

	public String getMaritalStatus() {
		return maritalStatus;
	}

	public void setMaritalStatus(String maritalStatus) {
		this.maritalStatus= maritalStatus;

		xml.appendTag("maritalStatus", maritalStatus.getClass().getName(), maritalStatus, false);
	}

	public String getOccupation() {
		return occupation;
	}

	public void setOccupation(String occupation) {
		this.occupation= occupation;

		xml.appendTag("occupation", occupation.getClass().getName(), occupation, false);
	}

	public String getRelationship() {
		return relationship;
	}

	public void setRelationship(String relationship) {
		this.relationship= relationship;

		xml.appendTag("relationship", relationship.getClass().getName(), relationship, false);
	}

	public String getReligion() {
		return religion;
	}

	public void setReligion(String religion) {
		this.religion= religion;

		xml.appendTag("religion", religion.getClass().getName(), religion, false);
	}

	public String getZodiac() {
		return zodiac;
	}

	public void setZodiac(String zodiac) {
		this.zodiac= zodiac;

		xml.appendTag("zodiac", zodiac.getClass().getName(), zodiac, false);
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height= height;

		xml.appendTag("height", height.getClass().getName(), height, false);
	}

	public String getWeight() {
		return weight;
	}

	public void setWeight(String weight) {
		this.weight= weight;

		xml.appendTag("weight", weight.getClass().getName(), weight, false);
	}

	public String getURL() {
		return url;
	}

	public void setURL(String url) {
		this.url= url;

		// url is kept as text and is not parsed as a URL here.
		xml.appendTag("url", url.getClass().getName(), url, false);
	}

}
