package com.zennotia.mobile.data;

/**
 * A listing for rent, as the item of a rental detail answer, with the rental terms shown as text.
 */
public class RentItem extends Item {

    private String deposit;
    private String rentIncluded;
    private String allowShortRent;
    private String immigrateDate;
    private String allowCook;
    private String allowPet;
    private String sex;
    private String identity;
    private String landlord;
    private String equipment;
    private String furniture;
    private String partition;
    private String partitionDesc;
    private String environment;

    public String getDeposit() {
        return deposit;
    }

    public String getRentIncluded() {
        return rentIncluded;
    }

    public String getAllowShortRent() {
        return allowShortRent;
    }

    public String getImmigrateDate() {
        return immigrateDate;
    }

    public String getAllowCook() {
        return allowCook;
    }

    public String getAllowPet() {
        return allowPet;
    }

    public String getSex() {
        return sex;
    }

    public String getIdentity() {
        return identity;
    }

    public String getLandlord() {
        return landlord;
    }

    public String getEquipment() {
        return equipment;
    }

    public String getFurniture() {
        return furniture;
    }

    /**
     * Partition material; "其他" means partitionDesc describes it.
     */
    public String getPartition() {
        return partition;
    }

    public String getPartitionDesc() {
        return partitionDesc;
    }

    /**
     * The surroundings as the landlord described them.
     */
    public String getEnvironment() {
        return environment;
    }
}
