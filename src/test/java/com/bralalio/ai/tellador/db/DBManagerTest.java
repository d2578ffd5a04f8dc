/*
 * Runs DBManager against a real database in a Robolectric application. It inserts three records,
 * then moves one into the recycle station by changing its flag and calling updateRecordData. It
 * then checks the normal list, the recycle count and the lookup by session id.
 */
package com.bralalio.ai.tellador.db;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBManagerTest {

    @Test
    public void daoMasterCreatesTheTableDBManagerReadsAndWrites() {
        DBManager db = new DBManager(RuntimeEnvironment.getApplication());
        db.insertRecordData(record(11L, "10", false));
        db.insertRecordData(record(12L, "20", false));
        RecoedDataEntity recycled = record(13L, "30", false);
        db.insertRecordData(recycled);

        // The same entity object that was inserted is changed and written back, so the update
        // targets that stored row.
        recycled.setIsInRecycleStation(true);
        db.updateRecordData(recycled);

        List<RecoedDataEntity> list = db.queryRecordDataList(false);
        // Only the two records left out of the recycle station are listed.
        assertEquals(2, list.size());
        // The first element has createTime "20", ahead of "10", so the list is expected to put the
        // later create time first.
        assertEquals(Long.valueOf(12L), list.get(0).getSessionId());
        assertEquals(1L, db.getRecycleDataCount());
        assertEquals("rec 13", db.searchRecordDataBySessioinId(13L).get(0).getName());
    }

    /**
     * The name is derived from the session id, giving "rec 13" for 13, which the last assertion
     * looks up.
     */
    private static RecoedDataEntity record(Long sessionId, String createTime, boolean recycled) {
        RecoedDataEntity entity = new RecoedDataEntity();
        entity.setSessionId(sessionId);
        entity.setName("rec " + sessionId);
        entity.setCreateTime(createTime);
        entity.setIsInRecycleStation(recycled);
        return entity;
    }
}
