package region;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The city and district (鄉鎮市區) code table: city codes are the "city" ids of search conditions
 * and of the server's city data, districts are keyed by their postal zipcode (the "zipcode"
 * condition value). Cities keep their code order and districts their zipcode order.
 */
public class RegionLookup {

    /** {city code, city name, then zipcode / district name pairs} */
    private static final String[][] TABLE = {
            {"1", "台北市",
                    "100", "中正區", "103", "大同區", "104", "中山區", "105", "松山區", "106", "大安區",
                    "108", "萬華區", "110", "信義區", "111", "士林區", "112", "北投區", "114", "內湖區",
                    "115", "南港區", "116", "文山區"},
            {"2", "台中市",
                    "400", "中區", "401", "東區", "402", "南區", "403", "西區", "404", "北區",
                    "406", "北屯區", "407", "西屯區", "408", "南屯區", "411", "太平區", "412", "大里區",
                    "413", "霧峰區", "414", "烏日區", "420", "豐原區", "421", "后里區", "422", "石岡區",
                    "423", "東勢區", "424", "和平區", "426", "新社區", "427", "潭子區", "428", "大雅區",
                    "429", "神岡區", "432", "大肚區", "433", "沙鹿區", "434", "龍井區", "435", "梧棲區",
                    "436", "清水區", "437", "大甲區", "438", "外埔區", "439", "大安區"},
            {"3", "新北市",
                    "207", "萬里區", "208", "金山區", "220", "板橋區", "221", "汐止區", "222", "深坑區",
                    "223", "石碇區", "224", "瑞芳區", "226", "平溪區", "227", "雙溪區", "228", "貢寮區",
                    "231", "新店區", "232", "坪林區", "233", "烏來區", "234", "永和區", "235", "中和區",
                    "236", "土城區", "237", "三峽區", "238", "樹林區", "239", "鶯歌區", "241", "三重區",
                    "242", "新莊區", "243", "泰山區", "244", "林口區", "247", "蘆洲區", "248", "五股區",
                    "249", "八里區", "251", "淡水區", "252", "三芝區", "253", "石門區"},
    };

    private static final Map<Integer, String> CITY_NAMES = new LinkedHashMap<>();
    private static final Map<Integer, Map<String, String>> DISTRICTS = new LinkedHashMap<>();
    /** zipcode -> {city name, district name} */
    private static final Map<String, String[]> ZIPCODES = new LinkedHashMap<>();

    static {
        for (String[] row : TABLE) {
            int code = Integer.parseInt(row[0]);
            String cityName = row[1];
            Map<String, String> districts = new LinkedHashMap<>();
            for (int i = 2; i + 1 < row.length; i += 2) {
                districts.put(row[i], row[i + 1]);
                ZIPCODES.put(row[i], new String[]{cityName, row[i + 1]});
            }
            CITY_NAMES.put(code, cityName);
            DISTRICTS.put(code, Collections.unmodifiableMap(districts));
        }
    }

    /**
     * Every city code, in table order.
     */
    public int[] getAllCodes() {
        int[] codes = new int[CITY_NAMES.size()];
        int i = 0;
        for (Integer code : CITY_NAMES.keySet()) {
            codes[i++] = code;
        }
        return codes;
    }

    /**
     * Every city name, in table order (the same order as getAllCodes).
     */
    public String[] getCityNames() {
        return CITY_NAMES.values().toArray(new String[0]);
    }

    /**
     * The city's name, or null for an unknown code.
     */
    public String getCityName(int cityCode) {
        return CITY_NAMES.get(cityCode);
    }

    /**
     * The city's districts, zipcode to name, in zipcode order; empty for an unknown code.
     */
    public Map<String, String> getDistricts(int cityCode) {
        Map<String, String> districts = DISTRICTS.get(cityCode);
        return districts != null ? districts : Collections.<String, String>emptyMap();
    }

    /**
     * The names of the city's districts, in the order of getDistricts.
     */
    public String[] getDistrictNames(int cityCode) {
        return getDistricts(cityCode).values().toArray(new String[0]);
    }

    /**
     * The zipcodes of the city's districts, in the order of getDistricts.
     */
    public String[] getZipcodes(int cityCode) {
        return getDistricts(cityCode).keySet().toArray(new String[0]);
    }

    /**
     * {city name, district name} of a zipcode, or an empty array for an unknown one.
     */
    public String[] getZipcodeInfo(String zipcode) {
        String[] names = zipcode != null ? ZIPCODES.get(zipcode.trim()) : null;
        return names != null ? names.clone() : new String[0];
    }
}
