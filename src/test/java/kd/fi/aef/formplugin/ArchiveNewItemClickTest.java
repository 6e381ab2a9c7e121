/*
 * Drives the archive scheme list, a tree list whose nodes are scheme groups, through the test
 * harness. The tests check the guards on deleting schemes, on creating a scheme under a group and
 * on the group buttons, plus the toolbar new action and the use-org filter default. setUp resets
 * the fixture and builds a non-leaf root group 1 with two leaf children, 2 and 3. It then opens
 * the list with org 7 as a custom parameter, so every test starts from that same tree.
 */
package kd.fi.aef.formplugin;

import static kd.fi.aef.formplugin.SchemeFixture.lastTip;
import static kd.bos.orm.DataStore.save;
import static kd.fi.aef.formplugin.SchemeFixture.scheme;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;

/** The scheme list (ArchiveNewItemClick), a tree list of scheme groups. */
class ArchiveNewItemClickTest {

    private ListView list;

    @BeforeEach
    void setUp() {
        SchemeFixture.reset();
        // Group 1 is not a leaf, while groups 2 and 3 are. The new-scheme guard depends on exactly
        // this difference.
        save("aef_archiveschemegroup", "id", 1L, "name", "全部", "isleaf", false);
        save("aef_archiveschemegroup", "id", 2L, "name", "财务", "parent", 1L, "isleaf", true);
        save("aef_archiveschemegroup", "id", 3L, "name", "单据", "parent", 1L, "isleaf", true);
        // The org parameter 7 is what the useorg filter default is later compared against, as the
        // string "7".
        list = (ListView) SchemeFixture.open("aef_archivescheme_list", null, Map.of("org", 7L));
    }

    @Test
    void deleteIsCancelledWhenAChosenSchemeHasRecords() {
        long used = scheme("bill");
        long free = scheme("finance");
        // A report record whose wayid points at a scheme marks that scheme as used. The free
        // scheme has no such record.
        save("aef_acelre_rpt", "wayid", used);
        list.selectListRows(used, free);
        // A single used scheme in the selection cancels the whole delete, so the free scheme must
        // still exist afterwards.
        assertFalse(list.doOperation("delete"));
        assertEquals("存在有归档记录的归档方案，不能删除。", lastTip(list));
        assertNotNull(DataStore.get("aef_archivescheme", free));
        // Once the free scheme is selected on its own, the delete goes through and removes it.
        list.selectListRows(free);
        assertTrue(list.doOperation("delete"));
        assertNull(DataStore.get("aef_archivescheme", free));
    }

    @Test
    void newNeedsALeafGroupAndGroupButtonsAGroupWithoutScheme() {
        list.clickTreeNode("1");
        assertFalse(list.doOperation("new"));
        assertEquals("不能选择非明细分组新增归档方案，请选择明细分组。", lastTip(list));
        list.clickTreeNode("2");
        assertTrue(list.doOperation("new"));
        assertTrue(list.getChild("aef_archivescheme").isCancelled());

        // Moving the bill scheme into group 3 gives that group a scheme. btnnew still succeeds
        // here because the focused node is still leaf group 2; it only fails after group 3 is
        // clicked.
        DataStore.get("aef_archivescheme", scheme("bill")).set("group", 3L);
        assertTrue(list.click("btnnew"));
        list.clickTreeNode("3");
        assertFalse(list.click("btnnew"));
        assertEquals("当前分组已存在归档方案，不能新增子分组。", lastTip(list));
        assertFalse(list.click("btnedit"));
        assertEquals("当前分组已存在归档方案，不能编辑。", lastTip(list));
    }

    @Test
    void toolbarNewOpensTheSchemeModalAndUseorgFilterDefaultsToTheOrg() {
        list.itemClick("tblnew", "tblnew");
        FormShowParameter shown = list.getShownForms().get(0);
        assertEquals("aef_archivescheme", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals("7", list.getFilterColumn("useorg.id").getDefaultValue());
    }
}
