package kd.epm.eb.common.bgmddatalock.v2;

public class DataLockService {

    private static final DataLockService INSTANCE = new DataLockService();

    public static DataLockService getInstance() {
        return INSTANCE;
    }

    public IDataLockChecker getCheckerByBizModel(Long modelId, Long bizModelId) {
        return new IDataLockChecker() {
        };
    }
}
