/*
 * Holds search criteria for matching profiles, either as a MyAlert root built through setters or
 * as criteria read back from a parsed file. When reading, each criterion is fetched with Any
 * passed as its default. index is the one field init does not read, and its setter writes it under
 * the tag name search.
 */
package garmeto.arch.metadata;

import garmeto.util.TagExtractor;
import garmeto.util.xml.DOMTag;

import java.io.File;

import org.w3c.dom.Document;

public class MetaProspect extends MetaData {

	/**
	 * Thirteen criteria share their names with their XML tags. index is the exception and is
	 * stored under search.
	 */
	private String relationship, gender, age, zodiac, country,
		cityState, language, education, occupation, religion, height, weight, interest, index;
	private File file;

	/**
	 * Only the root is built. Every field stays null until its setter runs, so Any can appear only
	 * on the file path.
	 */
	public MetaProspect() {
		xml= new DOMTag("http://www.appns.example", "MyAlert");
	}

	/**
	 * Parses the file during construction and fills the criteria through init.
	 */
	public MetaProspect(File file) {
		this.file= file;

		init();
	}

	private void init() {
		Document doc= DOMTag.parse(file);

		// Each call passes Any as the default value for its tag.
		relationship= TagExtractor.extractTagValueWithDefault(doc, "relationship", "Any");
		gender= TagExtractor.extractTagValueWithDefault(doc, "gender", "Any");
		age= TagExtractor.extractTagValueWithDefault(doc, "age", "Any");
		zodiac= TagExtractor.extractTagValueWithDefault(doc, "zodiac", "Any");
		country= TagExtractor.extractTagValueWithDefault(doc, "country", "Any");
		cityState= TagExtractor.extractTagValueWithDefault(doc, "cityState", "Any");
		language= TagExtractor.extractTagValueWithDefault(doc, "language", "Any");
		education= TagExtractor.extractTagValueWithDefault(doc, "education", "Any");
		occupation= TagExtractor.extractTagValueWithDefault(doc, "occupation", "Any");
		religion= TagExtractor.extractTagValueWithDefault(doc, "religion", "Any");
		height= TagExtractor.extractTagValueWithDefault(doc, "height", "Any");
		weight= TagExtractor.extractTagValueWithDefault(doc, "weight", "Any");
		// The list stops at interest. index is never assigned on this path and stays null.
		interest= TagExtractor.extractTagValueWithDefault(doc, "interest", "Any");
	}

	public String getAge() {
		return age;
	}

	public void setAge(String age) {
		this.age= age;

		// The declared type is java.lang.String. A null argument throws NullPointerException at
		// getClass() after the field has changed, as in every setter here.
		xml.appendTag("age", age.getClass().getName(), age, false);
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

	public String getEducation() {
		return education;
	}

	public void setEducation(String education) {
		this.education= education;

		xml.appendTag("education", education.getClass().getName(), education, false);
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

	/**
	 * Returns only what setIndex stored.
	 */
	public String getIndex() {
		return index;
	}

	public void setIndex(String index) {
		this.index= index;

		// Written as search, so code reading this document must look for search, not index.
		xml.appendTag("search", index.getClass().getName(), index, false);
	}

	public String getOccupation() {
		return occupation;
	}

	public void setOccupation(String occupation) {
		this.occupation= occupation;

		xml.appendTag("occupation", occupation.getClass().getName(), occupation, false);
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

}
