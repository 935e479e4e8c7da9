/*
 * Holds one shared set of option lists and hands them out through static methods. Each list is
 * parsed from a JSON array stored as the text of an element in the posenu.xml asset. initialize
 * stores a Context and calls loadFromAssets once, and every static getter then reads the fields of
 * INSTANCE, which stay null until that load has run. Loading parses the XML once with XPath, turns
 * each element's trimmed text into a typed list with Gson, and links each use code to its type
 * codes once both kinds are loaded. The search and choice methods build new lists on every call
 * from SrchMgr lookups, each led by an entry whose id is -1.
 */
package com.zennotia.mobile.ui;

import static javax.xml.xpath.XPathConstants.NODE;
import static javax.xml.xpath.XPathConstants.STRING;

import android.content.Context;

import com.google.gson.Gson;
import com.zennotia.mobile.manager.SrchMgr;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.google.gson.reflect.TypeToken;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 刊登選項資料，由 posenu.xml 載入
 */
public class AreaRepository {
    public static final Logger LOG = LoggerFactory.getLogger(AreaRepository.class);
    /**
     * The single shared instance. Every static method reads or fills this object's fields, so all
     * callers see the same lists, and inner option objects built in code are created through it.
     */
    public static final AreaRepository INSTANCE = new AreaRepository();
    /**
     * Set by initialize and then used for asset access in loadFromAssets and for each SrchMgr that
     * the search methods create. A null value means initialize has not yet stored a context.
     */
    public Context context;
    /**
     * The three use-code lists come from the usecode elements with obj S, R and S_LAND_ALL. Each
     * entry's tyc is filled by attachAllTypeCodes after loading, not taken from the asset.
     */
    public List<UseCodeEntry> useCodesSale;
    public List<UseCodeEntry> useCodesRent;
    public List<UseCodeEntry> useCodesAll;
    public List<UrbanLandOption> urbanLands;
    public List<TypeCodeEntry> typeCodes;
    /**
     * Parsed with List<Object>, so elements are Gson's generic values (maps, lists, strings,
     * doubles) rather than option objects, and callers must inspect them by hand.
     */
    public List<Object> industryTypes;
    /**
     * Sale and rent option lists whose entries carry comma-separated ucm codes, which
     * getOptionLabels matches against a given code.
     */
    public List<OptionEntry> optionsSale;
    public List<OptionEntry> optionsRent;
    public List<PropUseOption> propUseCodes;
    public List<AgeTypeOption> ageTypes;
    public List<BedroomOption> bedrooms;
    public List<LivingRoomOption> livingRooms;
    public List<BathroomOption> bathrooms;
    public List<BalconyOption> balconies;
    public List<KitchenOption> kitchens;
    public List<ChamberOption> chambers;
    public List<ParkingNameOption> parkingNames;
    public List<ParkingKindOption> parkingKinds;
    public List<ManageOption> manages;
    public List<DirectionOption> directions;
    public List<PartitionOption> partitions;
    public List<PropRightOption> propRights;
    public List<LandOwnershipOption> landOwnerships;
    public List<LandInfraOption> landInfras;
    /**
     * Holds the same ParkingNameOption type as parkingNames but is filled from a separate element,
     * so the two lists can differ.
     */
    public List<ParkingNameOption> rentParkingNames;
    public List<RentIncludeOption> rentIncludes;
    public List<RentDepositOption> rentDeposits;
    public List<StoreRentDayOption> storeRentDays;
    public List<RentEquipmentOption> rentEquipments;
    public List<RentFurnitureOption> rentFurniture;
    public List<RentCookOption> rentCooks;
    public List<RentPetOption> rentPets;
    public List<RentSexOption> rentSexes;
    public List<RentIdentityOption> rentIdentities;
    public List<RentIdentity2Option> rentIdentities2;
    public List<LandlordOption> rentLandlords;
    public List<Tel1AreaOption> tel1AreaNos;
    public List<HidePhoneOption> hidePhones;
    /**
     * Untyped in the same way as industryTypes.
     */
    public List<Object> printPhones;
    public List<ServiceFeeOption> serviceFees;
    public List<MonthOption> findateMonths;

    /** @return 預設值 */
    public static UseCodeEntry getDefaultUseCode() { return AreaRepository.INSTANCE.useCodesAll.get(0); }

    /**
     * This getter and the similar ones below return the field itself, not a copy, so a caller that
     * adds or removes entries changes what every later caller sees. Before initialize has loaded
     * the asset, each returns null.
     */
    public static List<UrbanLandOption> getUrbanLands() { return INSTANCE.urbanLands; }

    /**
     * Picks the sale list for S and the rent list for R. Any other code gets a new empty list on
     * each call, so changes made to it are not kept. A null code throws NullPointerException at
     * intern.
     */
    public static List<UseCodeEntry> getUseCodesFor(final String inCode) {
        switch (inCode.intern()) {
            case "S": return INSTANCE.useCodesSale;
            case "R": return INSTANCE.useCodesRent;
            default : return new ArrayList<UseCodeEntry>();
        }
    }

    public static List<TypeCodeEntry> getTypeCodes() { return INSTANCE.typeCodes; }

    /** 補齊所有使用類型 */
    public void attachAllTypeCodes() {
        List<UseCodeEntry> sale, rent, all;
        sale = useCodesSale; rent = useCodesRent; all = useCodesAll;
        // Walks the sale, rent and all lists in turn. Each list and typeCodes must already be
        // non-null, since a for-each over a null list throws NullPointerException. The three lists
        // are parsed separately, so an id that appears in two of them is two distinct objects,
        // each linked on its own.
        for (final List<UseCodeEntry> list : Arrays.asList(sale, rent, all)) {
            for (UseCodeEntry u : list) {
                attachTypeCodes(u);
            }
        }
    }

    /** 依 tcm 補齊使用類型的類型清單 */
    public void attachTypeCodes(final UseCodeEntry u) {
        // tcm holds comma-separated type-code ids. A null value makes the split below throw
        // NullPointerException.
        String csv = u.getTcm();
        // Replaces any earlier tyc, so calling this again rebuilds the list instead of appending
        // to it.
        u.tyc = new ArrayList<TypeCodeEntry>();
        // The result follows tcm order, not typeCodes order: for tcm "5,2" the type code with id 5
        // comes before the one with id 2. Pieces are not trimmed, so " 2" matches nothing, and an
        // id listed twice in tcm is added twice.
        for (String id : csv.split(",")) {
            for (final TypeCodeEntry c : typeCodes) {
                // Interned strings are equal by == exactly when their contents are equal, so this
                // is a content match. Every type code whose id matches is added, so duplicate ids
                // in typeCodes give several entries. A type code with a null id throws here.
                if (id.intern() == c.getId().intern()) {
                    u.tyc.add(c);
                }
            }
        }
    }

    /**
     * Uses the same S/R selection as getUseCodesFor, but over the opt lists. Other codes get a
     * fresh empty list.
     */
    public static List<OptionEntry> getOptionsFor(final String inCode) {
        switch (inCode.intern()) {
            case "S": return INSTANCE.optionsSale;
            case "R": return INSTANCE.optionsRent;
            default : return new ArrayList<OptionEntry>();
        }
    }

    /** @return 期望的過濾標籤 */
    public static List<String> getOptionLabels(final String inCode, final String code) {
        // Collects the opt of every entry whose ucm lists code exactly, keeping the order of the
        // option list. The result is a new list, so callers may change it freely.
        final List<String> result = new ArrayList<String>();
        final List<OptionEntry> options = getOptionsFor(inCode);
        // options can be null only when the matching field was never filled. The result is then
        // empty, not null.
        if (options != null)
            for (final OptionEntry o : options) {
                // Each entry's ucm is split and sorted again on every call. The sort is
                // lexicographic, so "10" sorts before "9", and binarySearch uses the same
                // ordering. For example, ucm "3,1,2" becomes [1, 2, 3], code "2" is found at index
                // 1, and that entry's opt is added.
                final String[] arrUc = o.getUcm().split(",");
                Arrays.sort(arrUc);
                // A match needs a whole piece to equal code, so "1" does not match "12". A null
                // code throws NullPointerException inside the search.
                if (Arrays.binarySearch(arrUc, code) >= 0) {
                    result.add(o.getOpt());
                }
            }
        return result;
    }

    public static List<PropUseOption> getPropUseCodes() { return INSTANCE.propUseCodes; }

    public static List<AgeTypeOption> getAgeTypes() { return INSTANCE.ageTypes; }

    public static List<BedroomOption> getBedrooms() { return INSTANCE.bedrooms; }

    public static List<LivingRoomOption> getLivingRooms() { return INSTANCE.livingRooms; }

    public static List<BathroomOption> getBathrooms() { return INSTANCE.bathrooms; }

    public static List<BalconyOption> getBalconies() { return INSTANCE.balconies; }

    public static List<KitchenOption> getKitchens() { return INSTANCE.kitchens; }

    public static List<ChamberOption> getChambers() { return INSTANCE.chambers; }

    public static List<ParkingNameOption> getParkingNames() { return INSTANCE.parkingNames; }

    public static List<ParkingKindOption> getParkingKinds() { return INSTANCE.parkingKinds; }

    public static List<ManageOption> getManages() { return INSTANCE.manages; }

    public static List<DirectionOption> getDirections() { return INSTANCE.directions; }

    public static List<PartitionOption> getPartitions() { return INSTANCE.partitions; }

    public static List<PropRightOption> getPropRights() { return INSTANCE.propRights; }

    public static List<LandOwnershipOption> getLandOwnerships() { return INSTANCE.landOwnerships; }

    public static List<LandInfraOption> getLandInfras() { return INSTANCE.landInfras; }

    public static List<ParkingNameOption> getRentParkingNames() { return INSTANCE.rentParkingNames; }

    public static List<RentIncludeOption> getRentIncludes() { return INSTANCE.rentIncludes; }

    public static List<RentDepositOption> getRentDeposits() { return INSTANCE.rentDeposits; }

    public static List<StoreRentDayOption> getStoreRentDays() { return INSTANCE.storeRentDays; }

    public static List<RentEquipmentOption> getRentEquipments() { return INSTANCE.rentEquipments; }

    public static List<RentFurnitureOption> getRentFurniture() { return INSTANCE.rentFurniture; }

    public static List<RentCookOption> getRentCooks() { return INSTANCE.rentCooks; }

    public static List<RentPetOption> getRentPets() { return INSTANCE.rentPets; }

    public static List<RentSexOption> getRentSexes() { return INSTANCE.rentSexes; }

    public static List<RentIdentityOption> getRentIdentities() { return INSTANCE.rentIdentities; }

    public static List<RentIdentity2Option> getRentIdentities2() { return INSTANCE.rentIdentities2; }

    public static List<LandlordOption> getRentLandlords() { return INSTANCE.rentLandlords; }

    public static List<Tel1AreaOption> getTel1AreaNos() { return INSTANCE.tel1AreaNos; }

    public static List<HidePhoneOption> getHidePhones() { return INSTANCE.hidePhones; }

    public static List<ServiceFeeOption> getServiceFees() { return INSTANCE.serviceFees; }

    public static List<MonthOption> getFindateMonths() { return INSTANCE.findateMonths; }

    /**
     * One use code. ico, id, tcm and tit are filled by Gson from JSON keys of the same names, and
     * tyc is rebuilt from tcm by attachTypeCodes.
     */
    public class UseCodeEntry {
        String ico;
        String id;
        String tcm;
        String tit;
        List<TypeCodeEntry> tyc;

        public String getIco() { return ico; }
        public String getId() { return id; }
        public String getTcm() { return tcm; }
        public String getTit() { return tit; }
        public List<TypeCodeEntry> getTyc() { return tyc; }
        /**
         * Dumps every field by reflection, including the whole tyc list.
         */
        @Override
        public String toString() { return new ReflectionToStringBuilder(this).toString(); }
    }

    /**
     * An option carrying two nested SubOption lists, filled from the JSON keys urbanLandZones and
     * urbanLandCategories.
     */
    public class UrbanLandOption extends BaseOption {
        List<SubOption> urbanLandZones;
        List<SubOption> urbanLandCategories;
    }

    /**
     * Adds nothing to BaseOption. Its id is what the pieces of a use code's tcm are matched
     * against.
     */
    public class TypeCodeEntry extends BaseOption {

    }

    /**
     * ucm holds comma-separated codes that getOptionLabels searches, and opt is the label it
     * returns on a match.
     */
    public class OptionEntry {
        String ucm;
        String opt;

        public String getUcm() { return ucm; }
        public String getOpt() { return opt; }
        @Override
        public String toString() { return new ReflectionToStringBuilder(this).toString(); }
    }

    /**
     * This class and the option subclasses below override toString to return only tit, in place of
     * BaseOption's reflective dump, so turning an option into text shows just its title. A missing
     * title gives null.
     */
    public class PropUseOption extends BaseOption {
        @Override
        public String toString() { return tit; }
    }

    /**
     * A recursive node: subs holds child SubOptions, each of which can hold its own subs, to
     * whatever depth the JSON nests.
     */
    public class SubOption extends BaseOption {
        List<SubOption> subs;

        @Override
        public String toString() { return tit; }
    }

    public class AgeTypeOption extends BaseOption {
        @Override
        public String toString() { return tit; }
    }

    public class BedroomOption extends BaseOption {
        @Override
        public String toString() { return tit; }
    }

    public class LivingRoomOption extends BaseOption {
        @Override
        public String toString() { return tit; }
    }

    public class BathroomOption extends BaseOption {
        @Override
        public String toString() { return tit; }
    }

    public class KitchenOption extends BaseOption {
        @Override
        public String toString() { return tit; }
    }

    public class BalconyOption extends BaseOption {
        @Override
        public String toString() { return tit; }
    }

    public class ChamberOption extends BaseOption {
        @Override
        public String toString() { return tit; }
    }

    public class ParkingNameOption extends BaseOption {
        @Override
        public String toString() { return tit; }
    }

    public class ParkingKindOption extends BaseOption {
        @Override
        public String toString() { return tit; }
    }

    public class ManageOption extends BaseOption {
        @Override
        public String toString() { return tit; }
    }

    public class DirectionOption extends BaseOption {
        @Override
        public String toString() { return tit; }
    }

    public class PartitionOption extends BaseOption {
        @Override
        public String toString() { return tit; }
    }

    public class PropRightOption extends BaseOption {
        @Override
        public String toString() { return tit; }
    }

    public class LandOwnershipOption extends BaseOption {
        @Override
        public String toString() { return tit; }
    }

    public class LandInfraOption extends BaseOption {
        @Override
        public String toString() { return tit; }
    }

    public class RentIncludeOption extends BaseOption {
        @Override
        public String toString() { return tit; }
    }

    public class RentDepositOption extends BaseOption {
        @Override
        public String toString() { return tit; }
    }

    public class StoreRentDayOption extends BaseOption {
        @Override
        public String toString() { return tit; }
    }

    public class RentEquipmentOption extends BaseOption {
        @Override
        public String toString() { return tit; }
    }

    public class RentFurnitureOption extends BaseOption {
        @Override
        public String toString() { return tit; }
    }

    public class RentCookOption extends BaseOption {
        @Override
        public String toString() { return tit; }
    }

    public class RentPetOption extends BaseOption {
        @Override
        public String toString() { return tit; }
    }

    public class RentSexOption extends BaseOption {
        @Override
        public String toString() { return tit; }
    }

    public class RentIdentityOption extends BaseOption {
        @Override
        public String toString() { return tit; }
    }

    public class RentIdentity2Option extends BaseOption {
        @Override
        public String toString() { return tit; }
    }

    public class LandlordOption extends BaseOption {
        @Override
        public String toString() { return tit; }
    }

    public class Tel1AreaOption extends BaseOption {
        @Override
        public String toString() { return tit; }
    }

    public class HidePhoneOption extends BaseOption {
        @Override
        public String toString() { return tit; }
    }

    public class ServiceFeeOption extends BaseOption {
        @Override
        public String toString() { return tit; }
    }

    public class MonthOption extends BaseOption {
        @Override
        public String toString() { return tit; }
    }

    /**
     * Built in code by getChoicesFor, not parsed from the asset.
     */
    public class ChoiceOption extends BaseOption {
        @Override
        public String toString() { return tit; }
    }

    /**
     * Built in code by getSearchOptions from SrchMgr city data, not parsed from the asset.
     */
    public class SearchOption extends BaseOption {

        @Override
        public String toString() { return tit; }
    }

    /**
     * Shared id and title. Gson fills them by field name from the JSON keys id and tit, and the
     * search methods set them directly after creating an instance through INSTANCE.new.
     */
    public class BaseOption {
        String id;
        String tit;

        public String getId() { return id; }
        public String getTit() { return tit; }
        @Override
        public String toString() { return new ReflectionToStringBuilder(this).toString(); }
    }

    /**
     * Dumps every field of the repository by reflection, including each loaded list, so the output
     * can be large.
     */
    @Override
    public String toString() { return new ReflectionToStringBuilder(this).toString(); }

    public void loadFromAssets() {
        try {
            // Reads the asset through INSTANCE's context, so initialize must have stored one
            // first. A null context throws here, and this and any other failure in the method is
            // rethrown wrapped in RuntimeException.
            InputStream is = INSTANCE.context.getAssets().open("posenu.xml");
            InputSource source = new InputSource(is);
            XPathFactory factory = XPathFactory.newInstance();
            XPath xpath = factory.newXPath();
            // Evaluating "/" parses the whole stream once into a DOM node. Every later query runs
            // against that node, so the stream is not read again.
            Node node = (Node) xpath.evaluate("/", source, NODE);
            String csv;
            Gson gson;

            gson = new Gson();
            // The anonymous TypeToken subclass keeps the generic List<UseCodeEntry> type at run
            // time, so Gson knows which element class to build.
            final TypeToken<List<UseCodeEntry>> ucs = new TypeToken<List<UseCodeEntry>>() { };
            // A STRING evaluation returns the text of the first matching element, or an empty
            // string if none exists. The trimmed text is then read as a JSON array.
            csv = ((String) xpath.evaluate("/enu/usecode[@obj='S']", node, STRING)).trim();
            useCodesSale = gson.fromJson(csv, ucs.getType());
            csv = ((String) xpath.evaluate("/enu/usecode[@obj='R']", node, STRING)).trim();
            useCodesRent = gson.fromJson(csv, ucs.getType());
            csv = ((String) xpath.evaluate("/enu/usecode[@obj='S_LAND_ALL']", node, STRING)).trim();
            useCodesAll = gson.fromJson(csv, ucs.getType());

            final TypeToken<List<UrbanLandOption>> uls = new TypeToken<List<UrbanLandOption>>() { };
            csv = ((String) xpath.evaluate("/enu/urban[@obj='S_LAND']", node, STRING)).trim();
            urbanLands = gson.fromJson(csv, uls.getType());
            final TypeToken<List<TypeCodeEntry>> tcs = new TypeToken<List<TypeCodeEntry>>() { };
            // Type codes must be parsed before attachAllTypeCodes runs below, since linking scans
            // this list.
            csv = ((String) xpath.evaluate("/enu/typecode", node, STRING)).trim();
            typeCodes = gson.fromJson(csv, tcs.getType());
            final TypeToken<List<Object>> ins = new TypeToken<List<Object>>() { };
            csv = ((String) xpath.evaluate("/enu/industrytype", node, STRING)).trim();
            industryTypes = gson.fromJson(csv, ins.getType());
            final TypeToken<List<OptionEntry>> opts = new TypeToken<List<OptionEntry>>() { };
            csv = ((String) xpath.evaluate("/enu/opt[@obj='S']", node, STRING)).trim();
            optionsSale = gson.fromJson(csv, opts.getType());
            csv = ((String) xpath.evaluate("/enu/opt[@obj='R']", node, STRING)).trim();
            optionsRent = gson.fromJson(csv, opts.getType());

            // Runs only at this point because it needs typeCodes and all three use-code lists to
            // be loaded. Moving it earlier would iterate null lists and throw.
            attachAllTypeCodes();

            // Each block from here on repeats one pattern: an element path, a TypeToken for the
            // target list, and the field that receives it. None depends on another, so their order
            // does not matter.
            final TypeToken<List<PropUseOption>> prpu = new TypeToken<List<PropUseOption>>() { };
            csv = ((String) xpath.evaluate("/enu/propusecode", node, STRING)).trim();
            propUseCodes = gson.fromJson(csv, prpu.getType());
            final TypeToken<List<AgeTypeOption>> age = new TypeToken<List<AgeTypeOption>>() { };
            csv = ((String) xpath.evaluate("/enu/agetype", node, STRING)).trim();
            ageTypes = gson.fromJson(csv, age.getType());
            final TypeToken<List<BedroomOption>> bed = new TypeToken<List<BedroomOption>>() { };
            csv = ((String) xpath.evaluate("/enu/bedroom", node, STRING)).trim();
            bedrooms = gson.fromJson(csv, bed.getType());
            final TypeToken<List<LivingRoomOption>> liv = new TypeToken<List<LivingRoomOption>>() { };
            csv = ((String) xpath.evaluate("/enu/livingroom", node, STRING)).trim();
            livingRooms = gson.fromJson(csv, liv.getType());
            final TypeToken<List<BathroomOption>> bat = new TypeToken<List<BathroomOption>>() { };
            csv = ((String) xpath.evaluate("/enu/bathroom", node, STRING)).trim();
            bathrooms = gson.fromJson(csv, bat.getType());
            final TypeToken<List<BalconyOption>> bal = new TypeToken<List<BalconyOption>>() { };
            csv = ((String) xpath.evaluate("/enu/balcony", node, STRING)).trim();
            balconies = gson.fromJson(csv, bal.getType());
            final TypeToken<List<KitchenOption>> kit = new TypeToken<List<KitchenOption>>() { };
            csv = ((String) xpath.evaluate("/enu/kitchen", node, STRING)).trim();
            kitchens = gson.fromJson(csv, kit.getType());
            final TypeToken<List<ChamberOption>> cha = new TypeToken<List<ChamberOption>>() { };
            csv = ((String) xpath.evaluate("/enu/chamber", node, STRING)).trim();
            chambers = gson.fromJson(csv, cha.getType());
            final TypeToken<List<ParkingNameOption>> pan = new TypeToken<List<ParkingNameOption>>() { };
            csv = ((String) xpath.evaluate("/enu/nameparking", node, STRING)).trim();
            parkingNames = gson.fromJson(csv, pan.getType());
            final TypeToken<List<ParkingKindOption>> pak = new TypeToken<List<ParkingKindOption>>() { };
            csv = ((String) xpath.evaluate("/enu/parkingkind", node, STRING)).trim();
            parkingKinds = gson.fromJson(csv, pak.getType());
            final TypeToken<List<ManageOption>> man = new TypeToken<List<ManageOption>>() { };
            csv = ((String) xpath.evaluate("/enu/manage", node, STRING)).trim();
            manages = gson.fromJson(csv, man.getType());
            final TypeToken<List<DirectionOption>> dic = new TypeToken<List<DirectionOption>>() { };
            csv = ((String) xpath.evaluate("/enu/direction", node, STRING)).trim();
            directions = gson.fromJson(csv, dic.getType());
            final TypeToken<List<PartitionOption>> par = new TypeToken<List<PartitionOption>>() { };
            csv = ((String) xpath.evaluate("/enu/partition", node, STRING)).trim();
            partitions = gson.fromJson(csv, par.getType());
            final TypeToken<List<PropRightOption>> prp = new TypeToken<List<PropRightOption>>() { };
            csv = ((String) xpath.evaluate("/enu/propright", node, STRING)).trim();
            propRights = gson.fromJson(csv, prp.getType());
            final TypeToken<List<LandOwnershipOption>> lao = new TypeToken<List<LandOwnershipOption>>() { };
            csv = ((String) xpath.evaluate("/enu/landownership", node, STRING)).trim();
            landOwnerships = gson.fromJson(csv, lao.getType());
            final TypeToken<List<LandInfraOption>> lai = new TypeToken<List<LandInfraOption>>() { };
            csv = ((String) xpath.evaluate("/enu/landbasicInfra", node, STRING)).trim();
            landInfras = gson.fromJson(csv, lai.getType());
            // A fresh TypeToken of the same type as the parkingNames one, paired with the
            // rentnameparking element.
            final TypeToken<List<ParkingNameOption>> rpn = new TypeToken<List<ParkingNameOption>>() { };
            csv = ((String) xpath.evaluate("/enu/rentnameparking", node, STRING)).trim();
            rentParkingNames = gson.fromJson(csv, rpn.getType());
            final TypeToken<List<RentIncludeOption>> ria = new TypeToken<List<RentIncludeOption>>() { };
            csv = ((String) xpath.evaluate("/enu/rentinclude", node, STRING)).trim();
            rentIncludes = gson.fromJson(csv, ria.getType());
            final TypeToken<List<RentDepositOption>> rdm = new TypeToken<List<RentDepositOption>>() { };
            csv = ((String) xpath.evaluate("/enu/rentdepositm", node, STRING)).trim();
            rentDeposits = gson.fromJson(csv, rdm.getType());
            final TypeToken<List<StoreRentDayOption>> srd = new TypeToken<List<StoreRentDayOption>>() { };
            csv = ((String) xpath.evaluate("/enu/storerentday", node, STRING)).trim();
            storeRentDays = gson.fromJson(csv, srd.getType());
            final TypeToken<List<RentEquipmentOption>> ree = new TypeToken<List<RentEquipmentOption>>() { };
            csv = ((String) xpath.evaluate("/enu/rentequipments", node, STRING)).trim();
            rentEquipments = gson.fromJson(csv, ree.getType());
            final TypeToken<List<RentFurnitureOption>> rfu = new TypeToken<List<RentFurnitureOption>>() { };
            csv = ((String) xpath.evaluate("/enu/rentfurniture", node, STRING)).trim();
            rentFurniture = gson.fromJson(csv, rfu.getType());
            final TypeToken<List<RentCookOption>> coo = new TypeToken<List<RentCookOption>>() { };
            csv = ((String) xpath.evaluate("/enu/rentcook", node, STRING)).trim();
            rentCooks = gson.fromJson(csv, coo.getType());
            final TypeToken<List<RentPetOption>> pet = new TypeToken<List<RentPetOption>>() { };
            csv = ((String) xpath.evaluate("/enu/rentpet", node, STRING)).trim();
            rentPets = gson.fromJson(csv, pet.getType());
            final TypeToken<List<RentSexOption>> rsx = new TypeToken<List<RentSexOption>>() { };
            csv = ((String) xpath.evaluate("/enu/rentsex", node, STRING)).trim();
            rentSexes = gson.fromJson(csv, rsx.getType());
            final TypeToken<List<RentIdentityOption>> rid = new TypeToken<List<RentIdentityOption>>() { };
            csv = ((String) xpath.evaluate("/enu/rentidentity", node, STRING)).trim();
            rentIdentities = gson.fromJson(csv, rid.getType());
            final TypeToken<List<RentIdentity2Option>> rd2 = new TypeToken<List<RentIdentity2Option>>() { };
            csv = ((String) xpath.evaluate("/enu/rentidentity2", node, STRING)).trim();
            rentIdentities2 = gson.fromJson(csv, rd2.getType());
            final TypeToken<List<LandlordOption>> rll = new TypeToken<List<LandlordOption>>() { };
            csv = ((String) xpath.evaluate("/enu/rentlandlord", node, STRING)).trim();
            rentLandlords = gson.fromJson(csv, rll.getType());
            final TypeToken<List<Tel1AreaOption>> tel = new TypeToken<List<Tel1AreaOption>>() { };
            csv = ((String) xpath.evaluate("/enu/tel1areano", node, STRING)).trim();
            tel1AreaNos = gson.fromJson(csv, tel.getType());
            final TypeToken<List<HidePhoneOption>> hph = new TypeToken<List<HidePhoneOption>>() { };
            csv = ((String) xpath.evaluate("/enu/hidephone", node, STRING)).trim();
            hidePhones = gson.fromJson(csv, hph.getType());
            // Parsed untyped for the same reason as industryTypes, giving Gson's generic values.
            final TypeToken<List<Object>> pph = new TypeToken<List<Object>>() { };
            csv = ((String) xpath.evaluate("/enu/prtdphone", node, STRING)).trim();
            printPhones = gson.fromJson(csv, pph.getType());
            final TypeToken<List<ServiceFeeOption>> srv = new TypeToken<List<ServiceFeeOption>>() { };
            csv = ((String) xpath.evaluate("/enu/servicefee", node, STRING)).trim();
            serviceFees = gson.fromJson(csv, srv.getType());
            final TypeToken<List<MonthOption>> mot = new TypeToken<List<MonthOption>>() { };
            csv = ((String) xpath.evaluate("/enu/findatemonths", node, STRING)).trim();
            findateMonths = gson.fromJson(csv, mot.getType());

            // Closed after all queries. The document was already read in full at the first
            // evaluation.
            is.close();
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    /** 初始化。  */
    public static void initialize(final Context inContext) {
        // Only a call made while context is null loads the asset. Later calls return at once, so
        // the stored Context and lists are not replaced.
        if (AreaRepository.INSTANCE.context != null) return;

        AreaRepository r;
        r = AreaRepository.INSTANCE;
        // Stored before loading because loadFromAssets reads the context from INSTANCE rather than
        // taking it as an argument.
        r.context = inContext;
        r.loadFromAssets();
    }

    /** @return 搜尋選項  */
    public static List<SearchOption> getSearchOptions() {
        // A new SrchMgr is created from the stored context on every call, so initialize must have
        // run first.
        Map<String, String> dataLocation = new SrchMgr(INSTANCE.context).cityNames();
        List<SearchOption> out;
        SearchOption item;

        out = new ArrayList<SearchOption>();
        // The leading entry has id -1 and a fixed title, and it is always first, even when the map
        // is empty.
        item = INSTANCE.new SearchOption(); item.id = "-1"; item.tit = "\u8acb\u9078\u64c7";
        out.add(item);
        // Entries follow the map's own key order, whatever order that map type gives.
        for (final String key : dataLocation.keySet()) {
            // Each map entry becomes one option, with the key as id and the value as title.
            item = INSTANCE.new SearchOption(); item.id = key; item.tit = dataLocation.get(key);
            out.add(item);
        }

        return out;
    }

    /** @return 搜尋名稱，無資料時為 null  */
    public static String[] searchNames(final String inKey) {
        // getLocationNames is queried afresh on every call through a new SrchMgr.
        List<String> w = new SrchMgr(INSTANCE.context).getLocationNames(inKey);

        // A null list becomes a null result. Otherwise the names are copied into an array in list
        // order, which is empty when the list is.
        return (String[]) ((w == null) ? null : w.toArray(new String[]{ }));
    }

    /** @return 選取選項  */
    public static List<ChoiceOption> getChoicesFor(final String inCity) {
        List<ChoiceOption> out;
        ChoiceOption item;

        out = new ArrayList<ChoiceOption>();
        // Leads the list with id -1 and the same fixed title as getSearchOptions.
        item = INSTANCE.new ChoiceOption(); item.id = "-1"; item.tit = "\u8acb\u9078\u64c7";
        out.add(item);
        // A null city yields a list holding only the leading -1 entry, with no lookup made.
        if (inCity != null) {
            Map<String, String> m = new SrchMgr(INSTANCE.context).getZipcodesByGroup(inCity);

            // Each zipcode map entry becomes a choice, with the key as id and the value as title,
            // in the map's key order.
            for (final String key : m.keySet()) {
                item = INSTANCE.new ChoiceOption(); item.id = key; item.tit = m.get(key);
                out.add(item);
            }
        }

        return out;
    }
}
