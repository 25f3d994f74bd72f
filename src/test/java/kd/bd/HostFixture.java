package kd.bd;

import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.OperateOption;
import kd.bos.db.DB;
import kd.bos.host.Main;
import kd.bos.host.Store;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Runs operations as the start does, on the example seed, with user 1 as the current user.
 */
public abstract class HostFixture {

    protected static final String DETAIL = "bos_assistantdata_detail";
    protected static final String GROUP = "bos_assistantdatagroup";

    @BeforeEach
    void seedStore() throws Exception {
        Store.reset();
        Store.seed(Path.of("stubs/seed/example.sql"));
        PermissionServiceHelper.setCurrentUserId(1);
    }

    /**
     * Each data's messages in batch order, empty for the data that went through.
     */
    protected static List<List<String>> run(OperateOption option, String operation, String entity, String... args) throws Exception {
        return new ArrayList<>(Main.run(operation, entity, List.of(args), option).values());
    }

    protected static List<List<String>> run(String operation, String entity, String... args) throws Exception {
        return run(OperateOption.create(), operation, entity, args);
    }

    protected static void sql(String sql) {
        DB.execute(sql);
    }

    /**
     * The first value the query gives, or null.
     */
    protected static Object stored(String sql) throws SQLException {
        try (ResultSet rs = DB.getConnection().createStatement().executeQuery(sql)) {
            return rs.next() ? rs.getObject(1) : null;
        }
    }
}
