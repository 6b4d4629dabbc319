/*
 * Holds a company's registration and contact details as plain string fields, each with only a
 * getter and a setter. Every value is stored as text, including dates, capital amounts and
 * headcounts, so nothing here parses, formats or validates anything. Any field may be null or
 * empty. Callers must convert values themselves and handle absent data, and must keep the accessor
 * names as they are, since they define the bean property names.
 */
package kd.data.idi.data;

public class Company {

    /**
     * The field name begins with "get", so its accessors are getGetLicenseDate and
     * setGetLicenseDate, and the bean property is getLicenseDate; renaming the field changes that
     * property name.
     */
    private String getLicenseDate;

    private String englishName;// 英文名

    private String operatingPeriod;// 营业期限

    private String companyName;// 公司名称

    private String industry;// 所属行业

    private String registedCode;

    private String source;

    private String socialCreditCode;// 社会信用代码

    private String province;// 省份

    private String legalPerson;// 公司法人

    /**
     * Like registedMoney, this amount is a string. Compare or add such amounts only after parsing,
     * because as text "9" sorts after "10".
     */
    private String paidInMoney; // 实缴资本

    private String state;// 公司状态

    private String usedBeforeName;// 曾用名

    private String email;

    /**
     * Dates here, in getLicenseDate and in extractedTime are free-form strings; sorting them as
     * text is correct only if every value uses the same zero-padded layout.
     */
    private String establisDate;// 成立日期

    private String address;// 公司地址

    private String companyType;

    private String registedMoney; // 注册资本

    private String businessScope;// 经营范围

    private String extractedTime;

    private String taxCode; // 纳税人识别号

    private String url;

    private String keyWord;

    private String registedOrganization; // 登记机关

    /**
     * Headcounts in size and insuredPersons are text, so numeric checks need parsing first and
     * must handle non-numeric content.
     */
    private String size; // 公司人数规模

    private String organizationCode;

    private String phone;

    private String insuredPersons; // 参保人数

    /**
     * The underscore name yields the accessors getStd_area and setStd_area, and the bean property
     * std_area follows those exact names.
     */
    private String std_area;

    /**
     * All accessors below just read or assign the field; no trimming, copying or defaulting
     * happens.
     */
    public String getGetLicenseDate() {
        return getLicenseDate;
    }

    public void setGetLicenseDate(String getLicenseDate) {
        this.getLicenseDate = getLicenseDate;
    }

    public String getEnglishName() {
        return englishName;
    }

    public void setEnglishName(String englishName) {
        this.englishName = englishName;
    }

    public String getOperatingPeriod() {
        return operatingPeriod;
    }

    public void setOperatingPeriod(String operatingPeriod) {
        this.operatingPeriod = operatingPeriod;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getIndustry() {
        return industry;
    }

    public void setIndustry(String industry) {
        this.industry = industry;
    }

    public String getRegistedCode() {
        return registedCode;
    }

    public void setRegistedCode(String registedCode) {
        this.registedCode = registedCode;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSocialCreditCode() {
        return socialCreditCode;
    }

    public void setSocialCreditCode(String socialCreditCode) {
        this.socialCreditCode = socialCreditCode;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getLegalPerson() {
        return legalPerson;
    }

    public void setLegalPerson(String legalPerson) {
        this.legalPerson = legalPerson;
    }

    public String getPaidInMoney() {
        return paidInMoney;
    }

    public void setPaidInMoney(String paidInMoney) {
        this.paidInMoney = paidInMoney;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getUsedBeforeName() {
        return usedBeforeName;
    }

    public void setUsedBeforeName(String usedBeforeName) {
        this.usedBeforeName = usedBeforeName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEstablisDate() {
        return establisDate;
    }

    public void setEstablisDate(String establisDate) {
        this.establisDate = establisDate;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCompanyType() {
        return companyType;
    }

    public void setCompanyType(String companyType) {
        this.companyType = companyType;
    }

    public String getRegistedMoney() {
        return registedMoney;
    }

    public void setRegistedMoney(String registedMoney) {
        this.registedMoney = registedMoney;
    }

    public String getBusinessScope() {
        return businessScope;
    }

    public void setBusinessScope(String businessScope) {
        this.businessScope = businessScope;
    }

    public String getExtractedTime() {
        return extractedTime;
    }

    public void setExtractedTime(String extractedTime) {
        this.extractedTime = extractedTime;
    }

    public String getTaxCode() {
        return taxCode;
    }

    public void setTaxCode(String taxCode) {
        this.taxCode = taxCode;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getKeyWord() {
        return keyWord;
    }

    public void setKeyWord(String keyWord) {
        this.keyWord = keyWord;
    }

    public String getRegistedOrganization() {
        return registedOrganization;
    }

    public void setRegistedOrganization(String registedOrganization) {
        this.registedOrganization = registedOrganization;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getOrganizationCode() {
        return organizationCode;
    }

    public void setOrganizationCode(String organizationCode) {
        this.organizationCode = organizationCode;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getInsuredPersons() {
        return insuredPersons;
    }

    public void setInsuredPersons(String insuredPersons) {
        this.insuredPersons = insuredPersons;
    }

    public String getStd_area() {
        return std_area;
    }

    public void setStd_area(String std_area) {
        this.std_area = std_area;
    }
}
