/*
 * Builds the report column layout and the matching query field-name lists for each archive pool
 * type, picked by type strings such as aef_bkrs or aef_invordreceiver. Private getters supply
 * every caption through ResManager.loadKDString. The public createColumnOf methods chain
 * getColumnGroup, getColumn and addColumnToGroup to append captioned groups to a caller's list,
 * and all of them except createColumnOfBkrs finish with the shared accounting-entity group from
 * addAccountGroup. The addFieldOf methods append plain field names, chosen by type in
 * addSpecialFields and addSelectFields. No state is kept: each method writes only into the list it
 * is handed, or returns a new object or string.
 */
package kd.fi.aef.query;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;

/**
 * 档案池辅助类
 */
public class ArchivePoolHelper {

    /**
     * 获取签发机构字段名
     *
     * @return
     */
    private static String getIdentificationOrg() {
        // Each caption getter has this shape. It passes the Chinese text as the default, a key
        // unique to this class, the resource project fi-aef-formplugin, and an empty argument
        // array, since none of these texts hold placeholders. Nothing is cached, so the caption is
        // fetched again on every call.
        return ResManager.loadKDString("签发机构", "ArchivePoolHelper_0", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 营业网点编号
     *
     * @return
     */
    private static String getBankBranchNumber() {
        return ResManager.loadKDString("营业网点编号", "ArchivePoolHelper_1", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 币种
     *
     * @return
     */
    private static String getCurrency() {
        // This caption is shared by the statement header group in createColumnOfBkrs and by the
        // loose currency column in createColumnOfBker. Both use the field key currency.
        return ResManager.loadKDString("币种", "ArchivePoolHelper_2", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 客户账号
     *
     * @return
     */
    private static String getAccount() {
        // Captions the column whose field key is settlementaccount in the statement header group.
        return ResManager.loadKDString("客户账号", "ArchivePoolHelper_3", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 客户账户名称
     *
     * @return
     */
    private static String getCustomerName() {
        // Captions the accountname field of the statement header.
        return ResManager.loadKDString("客户账户名称", "ArchivePoolHelper_4", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 客户号
     *
     * @return
     */
    private static String getCustomerNumber() {
        // Captions the bankcustomernumber field of the statement header.
        return ResManager.loadKDString("客户号", "ArchivePoolHelper_5", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 年份
     *
     * @return
     */
    private static String getYear() {
        // The year and month captions label reconyear and reconmonth, which are typed text rather
        // than date.
        return ResManager.loadKDString("年份", "ArchivePoolHelper_6", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 月份
     *
     * @return
     */
    private static String getMonth() {
        return ResManager.loadKDString("月份", "ArchivePoolHelper_7", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 打印次数
     *
     * @return
     */
    private static String getPrintTimes() {
        // Captions printtimes, the only column in this class given the integer field type.
        return ResManager.loadKDString("打印次数", "ArchivePoolHelper_8", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 打印日期
     *
     * @return
     */
    private static String getPrintDate() {
        return ResManager.loadKDString("打印日期", "ArchivePoolHelper_9", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 账户余额
     *
     * @return
     */
    private static String getAccountBal() {
        // This is the first of five balance captions. All five are used only in the end-of-period
        // group of createColumnOfBkrs, and each is typed amount.
        return ResManager.loadKDString("账户余额", "ArchivePoolHelper_10", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 保留余额
     *
     * @return
     */
    private static String getReserveBal() {
        return ResManager.loadKDString("保留余额", "ArchivePoolHelper_11", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 冻结余额
     *
     * @return
     */
    private static String getFrozenBal() {
        return ResManager.loadKDString("冻结余额", "ArchivePoolHelper_12", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 透支余额
     *
     * @return
     */
    private static String getOverdraftBal() {
        return ResManager.loadKDString("透支余额", "ArchivePoolHelper_13", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 可用余额
     *
     * @return
     */
    private static String getAvailableBal() {
        return ResManager.loadKDString("可用余额", "ArchivePoolHelper_14", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 对账单头信息
     *
     * @return
     */
    private static String getBkrsHeadGroup() {
        // This caption is for a group, not a column. createColumnOfBkrs pairs it with the group
        // key bkrsHeadGroup.
        return ResManager.loadKDString("对账单头信息", "ArchivePoolHelper_15", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 对账周期末信息
     *
     * @return
     */
    private static String getBkrsEndTermGroup() {
        // Group caption for the end-of-period balances, used under the group key bkrsEndTermGroup.
        return ResManager.loadKDString("对账周期末信息", "ArchivePoolHelper_16", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 收付款票据信息
     *
     * @return
     */
    private static String getBkerInvoiceGroup() {
        // Group caption for the invoice block of createColumnOfBker, which sits after that
        // method's four loose columns.
        return ResManager.loadKDString("收付款票据信息", "ArchivePoolHelper_17", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 票据类型
     *
     * @return
     */
    private static String getInvoiceType() {
        return ResManager.loadKDString("票据类型", "ArchivePoolHelper_18", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 开票日期
     *
     * @return
     */
    private static String getDateofissue() {
        // The issue-date caption labels the date column in most builders. In createColumnOfNtrEv
        // it labels the field key billdate instead of dateofissue.
        return ResManager.loadKDString("开票日期", "ArchivePoolHelper_19", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 发票号
     *
     * @return
     */
    private static String getInvoiceCode() {
        // Captions the uniquecode field inside createColumnOfBker. The invoice builders caption
        // that same field key with getInvoiceUniqueCode.
        return ResManager.loadKDString("发票号", "ArchivePoolHelper_20", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 应收/付款项金额
     *
     * @return
     */
    private static String getPayAndRevAmount() {
        return ResManager.loadKDString("应收/付款项金额", "ArchivePoolHelper_21", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 是否已认领
     *
     * @return
     */
    private static String getHasBeenClaimed() {
        // The claimed, reconciled and transferred flags are checkbox columns found only in the
        // createColumnOfBker invoice group.
        return ResManager.loadKDString("是否已认领", "ArchivePoolHelper_22", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 是否已对账
     *
     * @return
     */
    private static String getHasBeenReconciled() {
        return ResManager.loadKDString("是否已对账", "ArchivePoolHelper_23", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 是否已流转
     *
     * @return
     */
    private static String getHasBeenTransfer() {
        return ResManager.loadKDString("是否已流转", "ArchivePoolHelper_24", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 会计主体信息
     *
     * @return
     */
    private static String getAccountGroup() {
        // Caption of the group built by addAccountGroup, which nearly every column builder appends
        // last.
        return ResManager.loadKDString("会计主体信息", "ArchivePoolHelper_25", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 会计主体名称
     *
     * @return
     */
    private static String getAccountName() {
        return ResManager.loadKDString("会计主体名称", "ArchivePoolHelper_26", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 统一社会信用代码
     *
     * @return
     */
    private static String getAccountCode() {
        return ResManager.loadKDString("统一社会信用代码", "ArchivePoolHelper_27", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 回单校验码
     *
     * @return
     */
    private static String getIdentifyingCode() {
        // Captions identifyingcode, the first loose column that createColumnOfBker adds to the
        // list.
        return ResManager.loadKDString("回单校验码", "ArchivePoolHelper_28", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 合同编号
     *
     * @return
     */

    private static String getContractNumber() {
        // Captions contractnumber in createColumnOfBker. createColumnOfInvoice uses
        // getContractCode, with different text, for the same field key.
        return ResManager.loadKDString("合同编号", "ArchivePoolHelper_29", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 发票状态
     *
     * @return
     */
    private static String getInvoiceStatusGroup() {
        // The invoice-status group caption is used by createColumnOfRai, createColumnOfInvoiceTlf
        // and the paper types of createColumnOfInvoice, always with the group key
        // invoiceStatusGroup.
        return ResManager.loadKDString("发票状态", "ArchivePoolHelper_30", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 发票唯一标识
     *
     * @return
     */
    private static String getInvoiceUniqueCode() {
        // Captions uniquecode, the first column for the paper invoice types and for the
        // aef_invtlfreceiver pool.
        return ResManager.loadKDString("发票唯一标识", "ArchivePoolHelper_31", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 发票号码
     *
     * @return
     */
    private static String getInvoiceNumber() {
        // The key here is ArchivePoolHelper_80. Keys _0 through _79 are all taken by the other
        // getters, so a new caption needs _81 or higher to stay distinct.
        return ResManager.loadKDString("发票号码", "ArchivePoolHelper_80", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 是否红字发票
     *
     * @return
     */
    private static String getIsRedInvoice() {
        // The red-invoice checkbox appears in every column builder except createColumnOfBker and
        // createColumnOfBkrs.
        return ResManager.loadKDString("是否红字发票", "ArchivePoolHelper_32", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 是否已验真
     *
     * @return
     */
    private static String getHasBeenChecked() {
        // The verified checkbox appears in the NtrEv, Efi, Atr, InvoiceTlf and Invoice builders,
        // but not in createColumnOfRai. Accordingly, addFieldOfRai does not list hasbeenchecked.
        return ResManager.loadKDString("是否已验真", "ArchivePoolHelper_33", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 业务信息
     *
     * @return
     */
    private static String getBizInfo() {
        // Caption of the business group in createColumnOfInvoice. That group holds the checkbox
        // flags, which other builders keep in their status group.
        return ResManager.loadKDString("业务信息", "ArchivePoolHelper_34", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 合同编码
     *
     * @return
     */
    private static String getContractCode() {
        // Captions contractnumber inside the business group of createColumnOfInvoice.
        return ResManager.loadKDString("合同编码", "ArchivePoolHelper_35", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 匹配状态
     *
     * @return
     */
    private static String getMatchingState() {
        return ResManager.loadKDString("匹配状态", "ArchivePoolHelper_36", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 折旧摊销方法
     *
     * @return
     */
    private static String getAmortizationMethod() {
        return ResManager.loadKDString("折旧摊销方法", "ArchivePoolHelper_37", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 是否已入账
     *
     * @return
     */
    private static String getHasBeenBooked() {
        // Captions the booked checkbox. createColumnOfInvoiceTlf places it in the usage group
        // rather than the status group.
        return ResManager.loadKDString("是否已入账", "ArchivePoolHelper_38", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 是否已做保理、出售、 资产证券化
     *
     * @return
     */
    private static String getHasBeenFsos() {
        return ResManager.loadKDString("是否已做保理、出售、 资产证券化", "ArchivePoolHelper_39", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 付款信息
     *
     * @return
     */
    private static String getPayInfo() {
        // The payment group caption is used by createColumnOfInvoiceTlf and createColumnOfInvoice,
        // each time holding hasbeenpaid and electronicnumber.
        return ResManager.loadKDString("付款信息", "ArchivePoolHelper_40", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 是否已付款
     *
     * @return
     */
    private static String getHasBeenPaid() {
        return ResManager.loadKDString("是否已付款", "ArchivePoolHelper_41", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 银行回单编号
     *
     * @return
     */
    private static String getElectronicNumber() {
        // Captions electronicnumber, a text column in the payment group.
        return ResManager.loadKDString("银行回单编号", "ArchivePoolHelper_42", "fi-aef-formplugin", new Object[0]);
    }


    /**
     * 企业所得税管理信息
     *
     * @return
     */
    private static String getTaxManagementInfo() {
        return ResManager.loadKDString("企业所得税管理信息", "ArchivePoolHelper_43", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 权责发生制下支出所属期起
     *
     * @return
     */
    private static String getBeginPeriod() {
        return ResManager.loadKDString("权责发生制下支出所属期起", "ArchivePoolHelper_44", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 权责发生制下支出所属期止
     *
     * @return
     */
    private static String getEndPeriod() {
        return ResManager.loadKDString("权责发生制下支出所属期止", "ArchivePoolHelper_45", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 是否已所得税税前扣除
     *
     * @return
     */
    private static String getHasBeenCompleted() {
        return ResManager.loadKDString("是否已所得税税前扣除", "ArchivePoolHelper_46", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 所得税税前扣除年度起
     *
     * @return
     */
    private static String getBeginYear() {
        return ResManager.loadKDString("所得税税前扣除年度起", "ArchivePoolHelper_47", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 所得税税前扣除年度止
     *
     * @return
     */
    private static String getEndYear() {
        return ResManager.loadKDString("所得税税前扣除年度止", "ArchivePoolHelper_48", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 电子发票号码
     *
     * @return
     */
    private static String getTravelNumber() {
        // Captions the travelnumber field, which createColumnOfRai and createColumnOfAtr each
        // place first.
        return ResManager.loadKDString("电子发票号码", "ArchivePoolHelper_49", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 发票抵扣信息
     *
     * @return
     */
    private static String getDeductInfo() {
        // The deduction group caption is built under the group key deductInfoGroup in both
        // createColumnOfRai and createColumnOfAtr.
        return ResManager.loadKDString("发票抵扣信息", "ArchivePoolHelper_50", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 是否已抵扣
     *
     * @return
     */
    private static String getHasBeenDeducted() {
        return ResManager.loadKDString("是否已抵扣", "ArchivePoolHelper_51", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 抵扣税期
     *
     * @return
     */
    private static String getDeductionTaxPeriod() {
        return ResManager.loadKDString("抵扣税期", "ArchivePoolHelper_52", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 票据状态
     *
     * @return
     */
    private static String getReceiptStatusGroup() {
        // This text matches getEfiStatus but uses a different key, _53 against _78. It captions
        // receiptStatusGroup in createColumnOfNtrEv and createColumnOfAtr.
        return ResManager.loadKDString("票据状态", "ArchivePoolHelper_53", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 电子缴款书标识
     *
     * @return
     */
    private static String getEInvoiceId() {
        // Captions einvoiceid for the payment-book pool. createColumnOfEfi captions the same field
        // key with getEfiInvoiceId.
        return ResManager.loadKDString("电子缴款书标识", "ArchivePoolHelper_54", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 发票用途信息
     *
     * @return
     */
    private static String getInvoiceUsageInfo() {
        // The usage group caption is used only by createColumnOfInvoiceTlf, under the group key
        // invoiceUsageInfo.
        return ResManager.loadKDString("发票用途信息", "ArchivePoolHelper_55", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 是否已用途确认
     *
     * @return
     */
    private static String getHasBeenConfirmed() {
        return ResManager.loadKDString("是否已用途确认", "ArchivePoolHelper_56", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 确认用途
     *
     * @return
     */
    private static String getUsageConfirmation() {
        return ResManager.loadKDString("确认用途", "ArchivePoolHelper_57", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 用途确认所属期
     *
     * @return
     */
    private static String getUsageConfirmationPeriod() {
        return ResManager.loadKDString("用途确认所属期", "ArchivePoolHelper_58", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 进项税额转出信息
     *
     * @return
     */
    private static String getTransferredOut() {
        return ResManager.loadKDString("进项税额转出信息", "ArchivePoolHelper_59", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 是否进项税额转出
     *
     * @return
     */
    private static String getIsTransferredOut() {
        return ResManager.loadKDString("是否进项税额转出", "ArchivePoolHelper_60", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 进项税额转出金额
     *
     * @return
     */
    private static String getTransferredOutAmount() {
        return ResManager.loadKDString("进项税额转出金额", "ArchivePoolHelper_61", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 缴款金额
     *
     * @return
     */
    private static String getPaidamt() {
        // Captions paidamt, the amount column of createColumnOfNtrEv.
        return ResManager.loadKDString("缴款金额", "ArchivePoolHelper_62", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 小写金额
     *
     * @return
     */
    private static String getFiguresAmt() {
        // Captions transactionamountinfigure, a loose amount column in createColumnOfBker.
        return ResManager.loadKDString("小写金额", "ArchivePoolHelper_63", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 金额（不含税）
     *
     * @return
     */
    private static String getAmountNoTax() {
        // createColumnOfRai uses this caption for totalamountexcludingtax. The invoice builders
        // caption the same field key with getTotalAmountNoTax.
        return ResManager.loadKDString("金额（不含税）", "ArchivePoolHelper_64", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 税率
     *
     * @return
     */
    private static String getTaxRate() {
        // The tax-rate column is typed qty, whereas the other numeric money columns are typed
        // amount.
        return ResManager.loadKDString("税率", "ArchivePoolHelper_65", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 税额
     *
     * @return
     */
    private static String getTaxAmount() {
        return ResManager.loadKDString("税额", "ArchivePoolHelper_66", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 票价
     *
     * @return
     */
    private static String getFare() {
        // The fare, issuing-party and issue-date captions are used only by createColumnOfAtr.
        return ResManager.loadKDString("票价", "ArchivePoolHelper_67", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 填开单位
     *
     * @return
     */
    private static String getIssueParty() {
        return ResManager.loadKDString("填开单位", "ArchivePoolHelper_68", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 填开日期
     *
     * @return
     */
    private static String getIssueDate() {
        return ResManager.loadKDString("填开日期", "ArchivePoolHelper_69", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 销售方纳税人识别号（统一社会信用代码）
     *
     * @return
     */
    private static String getTaxSocialCreditCode() {
        // Captions taxsocialcreditcode. This seller field is distinct from socialcreditcode in the
        // accounting-entity group.
        return ResManager.loadKDString("销售方纳税人识别号（统一社会信用代码）", "ArchivePoolHelper_70", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 不含税金额合计
     *
     * @return
     */
    private static String getTotalAmountNoTax() {
        return ResManager.loadKDString("不含税金额合计", "ArchivePoolHelper_71", "fi-aef-formplugin", new Object[0]);
    }


    /**
     * 税额合计
     *
     * @return
     */
    private static String getTotalTaxAmount() {
        return ResManager.loadKDString("税额合计", "ArchivePoolHelper_72", "fi-aef-formplugin", new Object[0]);
    }


    /**
     * 价税合计（小写）
     *
     * @return
     */
    private static String getTaxIncludedAmountInFigures() {
        return ResManager.loadKDString("价税合计（小写）", "ArchivePoolHelper_73", "fi-aef-formplugin", new Object[0]);
    }


    /**
     * 销售方名称
     *
     * @return
     */
    private static String getNameOfSeller() {
        // Captions nameofseller in createColumnOfInvoiceTlf and createColumnOfInvoice.
        return ResManager.loadKDString("销售方名称", "ArchivePoolHelper_74", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 财政电子票据标识
     *
     * @return
     */
    private static String getEfiInvoiceId() {
        // Captions einvoiceid in createColumnOfEfi.
        return ResManager.loadKDString("财政电子票据标识", "ArchivePoolHelper_75", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 总金额
     *
     * @return
     */
    private static String getTotalAmt() {
        // Captions totalamount, the amount column of createColumnOfEfi.
        return ResManager.loadKDString("总金额", "ArchivePoolHelper_76", "fi-aef-formplugin", new Object[0]);
    }


    /**
     * 票据信息
     *
     * @return
     */
    private static String getEfiInvoiceGroup() {
        // Caption of the first of the two groups that createColumnOfEfi builds, with the group key
        // efiGroup.
        return ResManager.loadKDString("票据信息", "ArchivePoolHelper_77", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 票据状态
     *
     * @return
     */
    private static String getEfiStatus() {
        // Caption of the second group in createColumnOfEfi, with the group key efiStatus. Its text
        // matches getReceiptStatusGroup, but the key differs.
        return ResManager.loadKDString("票据状态", "ArchivePoolHelper_78", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 电子发票信息
     *
     * @return
     */
    private static String getEInvoiceGroup() {
        // createColumnOfInvoice uses this caption for the electronic invoice types while keeping
        // the group key invoiceStatusGroup, so both invoice variants expose the same group key.
        return ResManager.loadKDString("电子发票信息", "ArchivePoolHelper_79", "fi-aef-formplugin", new Object[0]);
    }


    /**
     * 电子缴款书对应报表字段和展示组
     *
     * @param columns 报表列集合
     */
    public static void createColumnOfNtrEv(List<AbstractReportColumn> columns) {

        // Every column of the payment-book pool goes into a single group. Its field keys match the
        // names from addFieldOfNtrEv one for one and in the same order, including the two
        // accounting-entity fields.
        ReportColumnGroup receiptStatusGroup = getColumnGroup(getReceiptStatusGroup(), "receiptStatusGroup");

        // 电子缴款书标识
        addColumnToGroup(receiptStatusGroup, getColumn(getEInvoiceId(), "einvoiceid", "text"));
        // 日期
        addColumnToGroup(receiptStatusGroup, getColumn(getDateofissue(), "billdate", "date"));
        // 金额
        addColumnToGroup(receiptStatusGroup, getColumn(getPaidamt(), "paidamt", "amount"));
        // 是否红字发票
        addColumnToGroup(receiptStatusGroup, getColumn(getIsRedInvoice(), "isredinvoice", "checkbox"));
        // 是否已验真
        addColumnToGroup(receiptStatusGroup, getColumn(getHasBeenChecked(), "hasbeenchecked", "checkbox"));
        // 是否已入账
        addColumnToGroup(receiptStatusGroup, getColumn(getHasBeenBooked(), "hasbeenbooked", "checkbox"));

        // The group is appended before addAccountGroup runs, so the status columns come first in
        // the caller's list and the entity columns follow.
        columns.add(receiptStatusGroup);

        // 添加会计主体信息组
        addAccountGroup(columns);
    }

    /**
     * 财政电子票据对应报表字段和展示组
     *
     * @param columns 报表列集合
     */
    public static void createColumnOfEfi(List<AbstractReportColumn> columns) {

        // The fiscal-bill layout splits the data columns and the status checkboxes into two
        // groups. Together their field keys match addFieldOfEfi and addFieldOfEFI.
        ReportColumnGroup efiGroup = getColumnGroup(getEfiInvoiceGroup(), "efiGroup");

        // 财政电子票据标识
        addColumnToGroup(efiGroup, getColumn(getEfiInvoiceId(), "einvoiceid", "text"));

        // 日期
        addColumnToGroup(efiGroup, getColumn(getDateofissue(), "dateofissue", "date"));

        // 总金额
        addColumnToGroup(efiGroup, getColumn(getTotalAmt(), "totalamount", "amount"));


        // 票据状态
        ReportColumnGroup efiStatus = getColumnGroup(getEfiStatus(), "efiStatus");

        // 是否红字发票
        addColumnToGroup(efiStatus, getColumn(getIsRedInvoice(), "isredinvoice", "checkbox"));
        // 是否已验真
        addColumnToGroup(efiStatus, getColumn(getHasBeenChecked(), "hasbeenchecked", "checkbox"));
        // 是否已入账
        addColumnToGroup(efiStatus, getColumn(getHasBeenBooked(), "hasbeenbooked", "checkbox"));

        // The append order sets the display sequence: data group, then status group, then the
        // accounting-entity group.
        columns.add(efiGroup);
        columns.add(efiStatus);
        // 添加会计主体信息组
        addAccountGroup(columns);
    }


    /**
     * 会计主体展示组
     */
    private static void addAccountGroup(List<AbstractReportColumn> columns) {
        // Builds the accounting-entity group with two text columns. Every addFieldOf list except
        // addFieldOfBkrs contains accountingentityname and socialcreditcode, so these keys always
        // have a queried field behind them.
        ReportColumnGroup accountGroup = getColumnGroup(getAccountGroup(), "accountInfoGroup");
        //会计主体名称
        addColumnToGroup(accountGroup, getColumn(getAccountName(), "accountingentityname", "text"));
        // 统一社会信用代码
        addColumnToGroup(accountGroup, getColumn(getAccountCode(), "socialcreditcode", "text"));
        // A fresh group is created and appended on every call. Calling this twice on one list
        // yields two groups that both have the group key accountInfoGroup.
        columns.add(accountGroup);
    }

    /**
     * 发票状态信息组和发票抵扣信息组(铁路电票专用)
     *
     * @param columns
     */
    public static void createColumnOfRai(List<AbstractReportColumn> columns) {
        // The railway layout uses the invoice-status group key with seven columns. Combined with
        // the deduction group and the entity group, its keys match addFieldOfRai in order.
        ReportColumnGroup invoiceStatusGroup = getColumnGroup(getInvoiceStatusGroup(), "invoiceStatusGroup");
        //电票号码
        addColumnToGroup(invoiceStatusGroup, getColumn(getTravelNumber(), "travelnumber", "text"));
        //开票日期
        addColumnToGroup(invoiceStatusGroup, getColumn(getDateofissue(), "dateofissue", "date"));
        //金额（不含税）
        addColumnToGroup(invoiceStatusGroup, getColumn(getAmountNoTax(), "totalamountexcludingtax", "amount"));
        //税率
        addColumnToGroup(invoiceStatusGroup, getColumn(getTaxRate(), "taxrate", "qty"));
        //税额
        addColumnToGroup(invoiceStatusGroup, getColumn(getTaxAmount(), "taxamount", "amount"));
        //是否红字发票
        addColumnToGroup(invoiceStatusGroup, getColumn(getIsRedInvoice(), "isredinvoice", "checkbox"));
        //是否已入账
        addColumnToGroup(invoiceStatusGroup, getColumn(getHasBeenBooked(), "hasbeenbooked", "checkbox"));

        // The status group is appended before the deduction group is built, so the caller's list
        // receives the groups in construction order.
        columns.add(invoiceStatusGroup);

        // The deduction group holds a checkbox and the tax period. The period is typed text, not
        // date.
        ReportColumnGroup deductInfoGroup = getColumnGroup(getDeductInfo(), "deductInfoGroup");
        //是否已抵扣
        addColumnToGroup(deductInfoGroup, getColumn(getHasBeenDeducted(), "hasbeendeducted", "checkbox"));
        //抵扣税期
        addColumnToGroup(deductInfoGroup, getColumn(getDeductionTaxPeriod(), "deductiontaxperiod", "text"));

        // The deduction group goes in second, and the accounting-entity group follows it.
        columns.add(deductInfoGroup);

        // 添加会计主体信息组
        addAccountGroup(columns);
    }

    /**
     * 机票行程单对应报表字段和展示组
     *
     * @param columns
     */
    public static void createColumnOfAtr(List<AbstractReportColumn> columns) {

        // The air itinerary layout reuses the group key receiptStatusGroup from
        // createColumnOfNtrEv but fills it with seven different columns. With the deduction group
        // that follows, its keys match addFieldOfAtr.
        ReportColumnGroup receiptStatusGroup = getColumnGroup(getReceiptStatusGroup(), "receiptStatusGroup");

        // 电票号码
        addColumnToGroup(receiptStatusGroup, getColumn(getTravelNumber(), "travelnumber", "text"));
        // 票价
        addColumnToGroup(receiptStatusGroup, getColumn(getFare(), "fare", "amount"));
        // 填开单位
        addColumnToGroup(receiptStatusGroup, getColumn(getIssueParty(), "issueparty", "text"));
        // 填开日期
        addColumnToGroup(receiptStatusGroup, getColumn(getIssueDate(), "issuedate", "date"));
        // 是否红字发票
        addColumnToGroup(receiptStatusGroup, getColumn(getIsRedInvoice(), "isredinvoice", "checkbox"));
        // 是否已验真
        addColumnToGroup(receiptStatusGroup, getColumn(getHasBeenChecked(), "hasbeenchecked", "checkbox"));
        // 是否已入账
        addColumnToGroup(receiptStatusGroup, getColumn(getHasBeenBooked(), "hasbeenbooked", "checkbox"));

        // The status group is appended first, so it displays ahead of the deduction group.
        columns.add(receiptStatusGroup);


        // Same deduction group as in createColumnOfRai: the hasbeendeducted checkbox plus the
        // text-typed deductiontaxperiod.
        ReportColumnGroup deductInfoGroup = getColumnGroup(getDeductInfo(), "deductInfoGroup");
        //是否已抵扣
        addColumnToGroup(deductInfoGroup, getColumn(getHasBeenDeducted(), "hasbeendeducted", "checkbox"));
        //抵扣税期
        addColumnToGroup(deductInfoGroup, getColumn(getDeductionTaxPeriod(), "deductiontaxperiod", "text"));

        columns.add(deductInfoGroup);

        // 添加会计主体信息组
        addAccountGroup(columns);


    }

    /**
     * aef_invtlfreceiver 档案池对应报表字段和展示组
     *
     * @param columns 报表列集合
     */
    public static void createColumnOfInvoiceTlf(List<AbstractReportColumn> columns) {

        // This is the layout for aef_invtlfreceiver. addFieldOfInvoiceTlf also queries
        // hasbeenfsos, istransferredout and transferredoutamount, none of which gets a column
        // here.
        ReportColumnGroup invoiceStatusGroup = getColumnGroup(getInvoiceStatusGroup(), "invoiceStatusGroup");

        // 发票唯一标识
        addColumnToGroup(invoiceStatusGroup, getColumn(getInvoiceUniqueCode(), "uniquecode", "text"));
        //销售方名称
        addColumnToGroup(invoiceStatusGroup, getColumn(getNameOfSeller(), "nameofseller", "text"));
        //销售方纳税人识别号（统一社会信用代码）
        addColumnToGroup(invoiceStatusGroup, getColumn(getTaxSocialCreditCode(), "taxsocialcreditcode", "text"));
        //不含税金额合计
        addColumnToGroup(invoiceStatusGroup, getColumn(getTotalAmountNoTax(), "totalamountexcludingtax", "amount"));
        // 税额合计
        addColumnToGroup(invoiceStatusGroup, getColumn(getTotalTaxAmount(), "totaltaxamount", "amount"));
        // 价税合计（小写）
        addColumnToGroup(invoiceStatusGroup, getColumn(getTaxIncludedAmountInFigures(), "taxincludedamountinfigure", "amount"));
        // 开票日期
        addColumnToGroup(invoiceStatusGroup, getColumn(getDateofissue(), "dateofissue", "date"));
        // 是否红字发票
        addColumnToGroup(invoiceStatusGroup, getColumn(getIsRedInvoice(), "isredinvoice", "checkbox"));
        // 是否已验真
        addColumnToGroup(invoiceStatusGroup, getColumn(getHasBeenChecked(), "hasbeenchecked", "checkbox"));

        // The status group is appended first, with nine columns from uniquecode through
        // hasbeenchecked.
        columns.add(invoiceStatusGroup);

        // The usage group carries the hasbeenbooked checkbox as well as the three
        // usage-confirmation fields.
        ReportColumnGroup invoiceUsageInfo = getColumnGroup(getInvoiceUsageInfo(), "invoiceUsageInfo");
        //是否已用途确认
        addColumnToGroup(invoiceUsageInfo, getColumn(getHasBeenConfirmed(), "hasbeenconfirmed", "checkbox"));
        //确认用途
        addColumnToGroup(invoiceUsageInfo, getColumn(getUsageConfirmation(), "usageconfirmation", "text"));
        //用途确认所属期
        addColumnToGroup(invoiceUsageInfo, getColumn(getUsageConfirmationPeriod(), "usageconfirmationperiod", "text"));
        //是否已入账
        addColumnToGroup(invoiceUsageInfo, getColumn(getHasBeenBooked(), "hasbeenbooked", "checkbox"));
        // The usage group is appended second, after the invoice status group.
        columns.add(invoiceUsageInfo);

        // The payment group is identical to the one built in createColumnOfInvoice.
        ReportColumnGroup payInfoGroup = getColumnGroup(getPayInfo(), "payInfoGroup");
        //是否已付款
        addColumnToGroup(payInfoGroup, getColumn(getHasBeenPaid(), "hasbeenpaid", "checkbox"));
        //银行回单编号
        addColumnToGroup(payInfoGroup, getColumn(getElectronicNumber(), "electronicnumber", "text"));
        // The payment group is appended third, after the status and usage groups.
        columns.add(payInfoGroup);

        // The accounting-entity group is added last, after the status, usage and payment groups.
        addAccountGroup(columns);
    }

    /**
     * 增值税普票/增值税专用发票（含电子发票）对应报表字段和展示组
     *
     * @param qType   档案池类型 aef_invordreceiver普票 aef_invspclreceiver专用
     * @param columns 报表字段展示组
     */
    public static void createColumnOfInvoice(String qType, List<AbstractReportColumn> columns) {
        // The group starts as a bare instance so that the shared columns below always have a
        // target. Only the four listed types replace it with a captioned group.
        ReportColumnGroup invoiceStatusGroup = new ReportColumnGroup();
        // A switch on a String throws NullPointerException when qType is null, so callers must
        // pass a type.
        switch (qType) {
            case "aef_invordreceiver":
            // For the paper ordinary and special types, the group gets the invoice-status caption
            // and uniquecode as its first column, in line with addFieldOfInvoiceOrdOrSpc.
            case "aef_invspclreceiver":
                invoiceStatusGroup = getColumnGroup(getInvoiceStatusGroup(), "invoiceStatusGroup");
                // 发票唯一标识
                addColumnToGroup(invoiceStatusGroup, getColumn(getInvoiceUniqueCode(), "uniquecode", "text"));
                // The break keeps the paper types from also receiving the electronic caption and
                // the invoicenumber column.
                break;
            case "aef_einvordreceiver":
            // For the electronic types, the caption changes but the group key stays
            // invoiceStatusGroup. The first column becomes invoicenumber, matching the lists that
            // start with invoicenumber.
            case "aef_einvspclreceiver":
                invoiceStatusGroup = getColumnGroup(getEInvoiceGroup(), "invoiceStatusGroup");
                //发票号码
                addColumnToGroup(invoiceStatusGroup, getColumn(getInvoiceNumber(), "invoicenumber", "text"));
                // The break stops the electronic types from reaching the default branch.
                break;
            // Any other type keeps the bare group, with no caption or group key set. The six
            // shared columns below still go into it, and it is still appended.
            default:
                break;
        }
        //销售方名称
        addColumnToGroup(invoiceStatusGroup, getColumn(getNameOfSeller(), "nameofseller", "text"));
        //销售方纳税人识别号（统一社会信用代码）
        addColumnToGroup(invoiceStatusGroup, getColumn(getTaxSocialCreditCode(), "taxsocialcreditcode", "text"));
        //不含税金额合计
        addColumnToGroup(invoiceStatusGroup, getColumn(getTotalAmountNoTax(), "totalamountexcludingtax", "amount"));
        // 税额合计
        addColumnToGroup(invoiceStatusGroup, getColumn(getTotalTaxAmount(), "totaltaxamount", "amount"));
        // 价税合计（小写）
        addColumnToGroup(invoiceStatusGroup, getColumn(getTaxIncludedAmountInFigures(), "taxincludedamountinfigure", "amount"));
        // 开票日期
        addColumnToGroup(invoiceStatusGroup, getColumn(getDateofissue(), "dateofissue", "date"));
        // The status group is appended with seven columns: one type-specific column plus the six
        // shared ones.
        columns.add(invoiceStatusGroup);

        // The business group takes contractnumber and the two text states, followed by four
        // checkboxes. Together with the other groups, this covers every name in
        // addFieldOfInvoiceOrdOrSpc except beginperiod, endperiod, hasbeencompleted, beginyear and
        // endyear.
        ReportColumnGroup bizInfoGroup = getColumnGroup(getBizInfo(), "bizInfoGroup");

        // getContractCode supplies the caption here, while createColumnOfBker captions the same
        // field key with getContractNumber.
        addColumnToGroup(bizInfoGroup, getColumn(getContractCode(), "contractnumber", "text"));
        addColumnToGroup(bizInfoGroup, getColumn(getMatchingState(), "matchingstate", "text"));
        addColumnToGroup(bizInfoGroup, getColumn(getAmortizationMethod(), "amortizationmethod", "text"));
        // The red-invoice, verified and booked checkboxes sit in the business group here, unlike
        // the other builders, which keep them in a status group.
        addColumnToGroup(bizInfoGroup, getColumn(getIsRedInvoice(), "isredinvoice", "checkbox"));
        addColumnToGroup(bizInfoGroup, getColumn(getHasBeenChecked(), "hasbeenchecked", "checkbox"));
        addColumnToGroup(bizInfoGroup, getColumn(getHasBeenBooked(), "hasbeenbooked", "checkbox"));
        // Captions hasbeenfsos; no other builder gives this field a column.
        addColumnToGroup(bizInfoGroup, getColumn(getHasBeenFsos(), "hasbeenfsos", "checkbox"));


        // The business group is appended second, after the status group.
        columns.add(bizInfoGroup);

        // The payment group holds the paid checkbox and the bank receipt number.
        ReportColumnGroup payInfoGroup = getColumnGroup(getPayInfo(), "payInfoGroup");
        //是否已付款
        addColumnToGroup(payInfoGroup, getColumn(getHasBeenPaid(), "hasbeenpaid", "checkbox"));
        //银行回单编号
        addColumnToGroup(payInfoGroup, getColumn(getElectronicNumber(), "electronicnumber", "text"));
        // The payment group goes in third, just before the accounting-entity group.
        columns.add(payInfoGroup);
        // 添加会计主体信息组
        addAccountGroup(columns);
    }


    /**
     * 电子收付款凭据信息组
     *
     * @param columns 报表展示列
     */
    public static void createColumnOfBker(List<AbstractReportColumn> columns) {

        // 回单校验码
        columns.add(getColumn(getIdentifyingCode(), "identifyingcode", "text"));
        // 币种
        columns.add(getColumn(getCurrency(), "currency", "text"));
        // 小写金额
        columns.add(getColumn(getFiguresAmt(), "transactionamountinfigure", "amount"));
        //合同编号
        columns.add(getColumn(getContractNumber(), "contractnumber", "text"));
        // 收付款票据信息
        ReportColumnGroup bkerInvoiceGroup = getColumnGroup(getBkerInvoiceGroup(), "bkerInvoiceGroup");
        // 票据类型
        addColumnToGroup(bkerInvoiceGroup, getColumn(getInvoiceType(), "typeofinvoice", "text"));
        // 开票日期
        addColumnToGroup(bkerInvoiceGroup, getColumn(getDateofissue(), "dateofissue", "date"));
        // 发票号
        addColumnToGroup(bkerInvoiceGroup, getColumn(getInvoiceCode(), "uniquecode", "text"));
        // 应收/付款项金额
        addColumnToGroup(bkerInvoiceGroup, getColumn(getPayAndRevAmount(), "payandrevamount", "amount"));
        //是否已认领
        addColumnToGroup(bkerInvoiceGroup, getColumn(getHasBeenClaimed(), "hasbeenclaimed", "checkbox"));
        //是否已对账
        addColumnToGroup(bkerInvoiceGroup, getColumn(getHasBeenReconciled(), "hasbeenreconciled", "checkbox"));
        //是否已流转
        addColumnToGroup(bkerInvoiceGroup, getColumn(getHasBeenTransfer(), "hasbeentransfer", "checkbox"));
        // The four loose columns were added straight to the list before this group. The result is
        // four top-level columns, then this group, then the entity group, covering the same
        // thirteen names as addFieldOfBke.
        columns.add(bkerInvoiceGroup);
        // 添加会计主体信息组
        addAccountGroup(columns);

    }

    /**
     * 对账单报表字段和展示组
     *
     * @param columns 报表列集合
     */
    public static void createColumnOfBkrs(List<AbstractReportColumn> columns) {
        //对账单头信息
        ReportColumnGroup bkrsHeadGroup = getColumnGroup(getBkrsHeadGroup(), "bkrsHeadGroup");
        // 签发机构
        addColumnToGroup(bkrsHeadGroup, getColumn(getIdentificationOrg(), "identificationorg", "text"));
        // 营业网点编号
        addColumnToGroup(bkrsHeadGroup, getColumn(getBankBranchNumber(), "bankbranchnumber", "text"));
        // 币种
        addColumnToGroup(bkrsHeadGroup, getColumn(getCurrency(), "currency", "text"));
        // 客户账号
        addColumnToGroup(bkrsHeadGroup, getColumn(getAccount(), "settlementaccount", "text"));
        // 客户账户名称
        addColumnToGroup(bkrsHeadGroup, getColumn(getCustomerName(), "accountname", "text"));
        // 客户号
        addColumnToGroup(bkrsHeadGroup, getColumn(getCustomerNumber(), "bankcustomernumber", "text"));
        // 年份
        addColumnToGroup(bkrsHeadGroup, getColumn(getYear(), "reconyear", "text"));
        // 月份
        addColumnToGroup(bkrsHeadGroup, getColumn(getMonth(), "reconmonth", "text"));
        // 打印次数
        addColumnToGroup(bkrsHeadGroup, getColumn(getPrintTimes(), "printtimes", "integer"));
        // 打印日期
        addColumnToGroup(bkrsHeadGroup, getColumn(getPrintDate(), "printdate", "date"));

        // The header group takes ten columns, the first ten names of addFieldOfBkrs in the same
        // order.
        columns.add(bkrsHeadGroup);

        // 对账周期末信息
        ReportColumnGroup endTermGroup = getColumnGroup(getBkrsEndTermGroup(), "bkrsEndTermGroup");
        // 账户余额
        addColumnToGroup(endTermGroup, getColumn(getAccountBal(), "accountbal", "amount"));
        // 保留余额
        addColumnToGroup(endTermGroup, getColumn(getReserveBal(), "reservebal", "amount"));
        // 冻结余额
        addColumnToGroup(endTermGroup, getColumn(getFrozenBal(), "frozenbal", "amount"));
        // 透支余额
        addColumnToGroup(endTermGroup, getColumn(getOverdraftBal(), "overdraftbal", "amount"));
        // 可用余额
        addColumnToGroup(endTermGroup, getColumn(getAvailableBal(), "availablebal", "amount"));
        // The balance group is appended last. This builder adds no accounting-entity group, which
        // matches addFieldOfBkrs listing no entity fields.
        columns.add(endTermGroup);
    }


    /**
     * 创建字段展示组
     * @param caption 展示组名
     * @param fieldKey 标识
     * @return
     */
    public static ReportColumnGroup getColumnGroup(String caption, String fieldKey) {
        // Creates a new group on every call, so two groups built with the same caption and key are
        // still separate objects.
        ReportColumnGroup group = new ReportColumnGroup();
        // The plain caption string is wrapped in a LocaleString because the group's caption setter
        // takes that type.
        group.setCaption(new LocaleString(caption));
        // This key is the group's own identifier, separate from the field keys of its child
        // columns.
        group.setFieldKey(fieldKey);
        // The group comes back with no children. Callers fill it through addColumnToGroup before
        // or after appending it to their list.
        return group;

    }

    /**
     * 创建报表字段
     *
     * @param caption 展示列名
     * @param fieldKey     字段的标识
     * @param fieldType    字段类型
     * @return 字段实例
     */

    public static ReportColumn getColumn(String caption, String fieldKey, String fieldType) {
        // Creates a new column on every call, so a column is never shared between groups.
        ReportColumn column = new ReportColumn();
        // As with groups, the plain caption is wrapped in a LocaleString.
        column.setCaption(new LocaleString(caption));
        // The field key is the name shared with the addFieldOf lists. For example, paidamt appears
        // both here and in addFieldOfNtrEv.
        column.setFieldKey(fieldKey);
        // The type string is passed through unchecked. The values used in this class are text,
        // date, amount, checkbox, qty and integer.
        column.setFieldType(fieldType);
        return column;
    }


    /**
     * 向展示组添加列
     *
     * @param group
     * @param column
     */
    private static void addColumnToGroup(ReportColumnGroup group, ReportColumn column) {
        // Nothing is written back to the group after the add, so the column only appears if
        // getChildren returns the group's own list.
        group.getChildren().add(column);
    }

    /**
     * 电子缴款书查询字段
     *
     * @param fieldList
     */
    public static void addFieldOfNtrEv(List<String> fieldList) {

        // These eight names match, in order, the field keys that createColumnOfNtrEv and
        // addAccountGroup give their columns.
        fieldList.add("einvoiceid");
        fieldList.add("billdate");
        fieldList.add("paidamt");
        fieldList.add("isredinvoice");
        fieldList.add("hasbeenchecked");
        fieldList.add("hasbeenbooked");
        fieldList.add("accountingentityname");
        fieldList.add("socialcreditcode");
    }

    /**
     * 铁路电票查询字段
     *
     * @param fieldList
     */
    public static void addFieldOfRai(List<String> fieldList) {
        // Eleven names that match createColumnOfRai's columns in order. hasbeenchecked is absent,
        // in line with that builder.
        fieldList.add("travelnumber");
        fieldList.add("dateofissue");
        fieldList.add("totalamountexcludingtax");
        fieldList.add("taxrate");
        fieldList.add("taxamount");
        fieldList.add("isredinvoice");
        fieldList.add("hasbeenbooked");
        fieldList.add("hasbeendeducted");
        fieldList.add("deductiontaxperiod");
        fieldList.add("accountingentityname");
        fieldList.add("socialcreditcode");
    }

    /**
     * 机票行程单查询字段
     */
    public static void addFieldOfAtr(List<String> fieldList) {
        // Eleven names that match createColumnOfAtr's columns in order, ending with the two
        // accounting-entity fields.
        fieldList.add("travelnumber");
        fieldList.add("fare");
        fieldList.add("issueparty");
        fieldList.add("issuedate");
        fieldList.add("isredinvoice");
        fieldList.add("hasbeenchecked");
        fieldList.add("hasbeenbooked");
        fieldList.add("hasbeendeducted");
        fieldList.add("deductiontaxperiod");
        fieldList.add("accountingentityname");
        fieldList.add("socialcreditcode");
    }

    /**
     * 对账单查询字段
     */
    public static void addFieldOfBkrs(List<String> fieldList) {
        // Fifteen names that match createColumnOfBkrs in order. There are no entity fields, since
        // that builder adds no entity group.
        fieldList.add("identificationorg");
        fieldList.add("bankbranchnumber");
        fieldList.add("currency");
        fieldList.add("settlementaccount");
        fieldList.add("accountname");
        fieldList.add("bankcustomernumber");
        fieldList.add("reconyear");
        fieldList.add("reconmonth");
        fieldList.add("printtimes");
        fieldList.add("printdate");
        fieldList.add("accountbal");
        fieldList.add("reservebal");
        fieldList.add("frozenbal");
        fieldList.add("overdraftbal");
        fieldList.add("availablebal");
    }

    /**
     * 电子收付款凭据查询字段
     */
    public static void addFieldOfBke(List<String> fieldList) {
        // The same thirteen names that createColumnOfBker shows, though here
        // transactionamountinfigure comes before currency.
        fieldList.add("identifyingcode");
        fieldList.add("transactionamountinfigure");
        fieldList.add("currency");
        fieldList.add("contractnumber");
        fieldList.add("typeofinvoice");
        fieldList.add("dateofissue");
        fieldList.add("uniquecode");
        fieldList.add("payandrevamount");
        fieldList.add("hasbeenclaimed");
        fieldList.add("hasbeenreconciled");
        fieldList.add("hasbeentransfer");
        fieldList.add("accountingentityname");
        fieldList.add("socialcreditcode");
    }

    /**
     * 增值税普票和增值税专票 查询字段
     */
    public static void addFieldOfInvoiceOrdOrSpc(List<String> fieldList) {
        // Starts with uniquecode for the paper types. The last five names have no column in
        // createColumnOfInvoice.
        fieldList.add("uniquecode");
        fieldList.add("nameofseller");
        fieldList.add("taxsocialcreditcode");
        fieldList.add("totalamountexcludingtax");
        fieldList.add("totaltaxamount");
        fieldList.add("taxincludedamountinfigure");
        fieldList.add("dateofissue");
        fieldList.add("contractnumber");
        fieldList.add("isredinvoice");
        fieldList.add("hasbeenchecked");
        fieldList.add("matchingstate");
        fieldList.add("amortizationmethod");
        fieldList.add("hasbeenbooked");
        fieldList.add("hasbeenfsos");
        fieldList.add("hasbeenpaid");
        fieldList.add("electronicnumber");
        fieldList.add("accountingentityname");
        fieldList.add("socialcreditcode");
        fieldList.add("beginperiod");
        fieldList.add("endperiod");
        fieldList.add("hasbeencompleted");
        fieldList.add("beginyear");
        fieldList.add("endyear");
    }

    /**
     * 电子增值税普票和增值税专票 查询字段
     */
    public static void addFieldOfEInvoiceOrdOrSpc(List<String> fieldList) {
        // Same as addFieldOfInvoiceOrdOrSpc except that invoicenumber replaces uniquecode.
        // addSelectFields uses this list for the electronic types.
        fieldList.add("invoicenumber");
        fieldList.add("nameofseller");
        fieldList.add("taxsocialcreditcode");
        fieldList.add("totalamountexcludingtax");
        fieldList.add("totaltaxamount");
        fieldList.add("taxincludedamountinfigure");
        fieldList.add("dateofissue");
        fieldList.add("contractnumber");
        fieldList.add("isredinvoice");
        fieldList.add("hasbeenchecked");
        fieldList.add("matchingstate");
        fieldList.add("amortizationmethod");
        fieldList.add("hasbeenbooked");
        fieldList.add("hasbeenfsos");
        fieldList.add("hasbeenpaid");
        fieldList.add("electronicnumber");
        fieldList.add("accountingentityname");
        fieldList.add("socialcreditcode");
        fieldList.add("beginperiod");
        fieldList.add("endperiod");
        fieldList.add("hasbeencompleted");
        fieldList.add("beginyear");
        fieldList.add("endyear");
    }

    /**
     * 财政票据查询字段
     */
    public static void addFieldOfEfi(List<String> fieldList) {

        // Eight names matching createColumnOfEfi's columns, used by addSelectFields for aef_efi.
        fieldList.add("einvoiceid");
        fieldList.add("dateofissue");
        fieldList.add("totalamount");
        fieldList.add("isredinvoice");
        fieldList.add("hasbeenchecked");
        fieldList.add("hasbeenbooked");
        fieldList.add("accountingentityname");
        fieldList.add("socialcreditcode");
    }

    /**
     * 电子发票增值税普票和增值税专票 查询字段
     */
    public static void addFieldOfEINV(List<String> fieldList) {
        // Holds the same names in the same order as addFieldOfEInvoiceOrdOrSpc, but
        // addSpecialFields uses this list for the electronic types.
        fieldList.add("invoicenumber");
        fieldList.add("nameofseller");
        fieldList.add("taxsocialcreditcode");
        fieldList.add("totalamountexcludingtax");
        fieldList.add("totaltaxamount");
        fieldList.add("taxincludedamountinfigure");
        fieldList.add("dateofissue");
        fieldList.add("contractnumber");
        fieldList.add("isredinvoice");
        fieldList.add("hasbeenchecked");
        fieldList.add("matchingstate");
        fieldList.add("amortizationmethod");
        fieldList.add("hasbeenbooked");
        fieldList.add("hasbeenfsos");
        fieldList.add("hasbeenpaid");
        fieldList.add("electronicnumber");
        fieldList.add("accountingentityname");
        fieldList.add("socialcreditcode");
        fieldList.add("beginperiod");
        fieldList.add("endperiod");
        fieldList.add("hasbeencompleted");
        fieldList.add("beginyear");
        fieldList.add("endyear");
    }

    /**
     * Twenty names for aef_invtlfreceiver. hasbeenfsos, istransferredout and transferredoutamount
     * are queried without matching columns in createColumnOfInvoiceTlf.
     */
    public static void addFieldOfInvoiceTlf(List<String> fieldList) {
        fieldList.add("uniquecode");
        fieldList.add("nameofseller");
        fieldList.add("taxsocialcreditcode");
        fieldList.add("totalamountexcludingtax");
        fieldList.add("totaltaxamount");
        fieldList.add("taxincludedamountinfigure");
        fieldList.add("dateofissue");
        fieldList.add("isredinvoice");
        fieldList.add("hasbeenchecked");
        fieldList.add("hasbeenconfirmed");
        fieldList.add("usageconfirmation");
        fieldList.add("usageconfirmationperiod");
        fieldList.add("hasbeenbooked");
        fieldList.add("hasbeenfsos");
        fieldList.add("hasbeenpaid");
        fieldList.add("electronicnumber");
        fieldList.add("istransferredout");
        fieldList.add("transferredoutamount");
        fieldList.add("accountingentityname");
        fieldList.add("socialcreditcode");
    }

    /**
     * Holds the same eight names as addFieldOfEfi, but addSpecialFields uses this list for
     * aef_efi.
     */
    public static void addFieldOfEFI(List<String> fieldList) {
        fieldList.add("einvoiceid");
        fieldList.add("dateofissue");
        fieldList.add("totalamount");
        fieldList.add("isredinvoice");
        fieldList.add("hasbeenchecked");
        fieldList.add("hasbeenbooked");
        fieldList.add("accountingentityname");
        fieldList.add("socialcreditcode");
    }


    /**
     * 添加编辑页面单据需要的 特殊字段
     *
     * @param fieldList
     * @param qType     档案池类型  后缀字段名根据档案池类型确定
     */
    public static void addSpecialFields(List<String> fieldList, String qType) {
        //来源单据编码
        fieldList.add("sourcebillno");
        // vouchernumber is added for every type except aef_bkrs, including unknown types. With a
        // null qType this test is false, so vouchernumber is added just before the switch throws
        // NullPointerException.
        if (!"aef_bkrs".equals(qType)) {
            fieldList.add("vouchernumber");
        }
        // 添加后缀字段
        switch (qType) {
            // 对账单
            case "aef_bkrs":
                // Only the statement type gets the statement fields. Together with the check
                // above, this gives sourcebillno followed by fifteen names, with no vouchernumber.
                addFieldOfBkrs(fieldList);
                break;
            // 收付款凭据
            case "aef_bkerreceiver":
                // Receipt type: sourcebillno, vouchernumber, then the thirteen names from
                // addFieldOfBke.
                addFieldOfBke(fieldList);
                break;
            // 增值税普票
            case "aef_invordreceiver":
                // The paper ordinary and special types share one list, so both end up with
                // sourcebillno, vouchernumber and twenty-three more names.
                addFieldOfInvoiceOrdOrSpc(fieldList);
                break;
            // 增值税专用发票
            case "aef_invspclreceiver":
                // The special paper invoice type takes the same list as the ordinary one.
                addFieldOfInvoiceOrdOrSpc(fieldList);
                break;
            case "aef_invtlfreceiver":
                // The aef_invtlfreceiver pool takes its own twenty-name list.
                addFieldOfInvoiceTlf(fieldList);
                break;
            case "aef_atrreceiver":
                // The air itinerary type takes the list from addFieldOfAtr.
                addFieldOfAtr(fieldList);
                break;
            case "aef_raireceiver":
                // The railway type takes the list from addFieldOfRai.
                addFieldOfRai(fieldList);
                break;
            case "aef_ntrevgpmreceiver":
                // The payment-book type takes the list from addFieldOfNtrEv.
                addFieldOfNtrEv(fieldList);
                break;
            //电子增值税普票和增值税专票
            case "aef_einvordreceiver":
            // Both electronic types fall through to one list that begins with invoicenumber
            // instead of uniquecode.
            case "aef_einvspclreceiver":
                addFieldOfEINV(fieldList);
                break;
            //财政票据
            case "aef_efi":
                // Fiscal bills use addFieldOfEFI here, whose names equal those of addFieldOfEfi.
                addFieldOfEFI(fieldList);
                break;
            // An unrecognized type leaves the list with only sourcebillno and vouchernumber.
            default:
                break;
        }


    }

    /**
     * 添加到各档案池查询用的字段
     */
    public static void addSelectFields(List<String> fieldList, String qType) {
        //来源单据编码
        fieldList.add("sourcebillno");
        // 添加后缀字段
        switch (qType) {
            // 对账单
            case "aef_bkrs":
                // Unlike addSpecialFields, this method never adds vouchernumber, so every type
                // gets sourcebillno followed by its own list only.
                addFieldOfBkrs(fieldList);
                break;
            // 收付款凭据
            case "aef_bkerreceiver":
                // Receipt type: sourcebillno plus the thirteen names from addFieldOfBke.
                addFieldOfBke(fieldList);
                break;
            // 增值税普票
            case "aef_invordreceiver":
                // The ordinary paper type takes the shared ordinary-and-special list.
                addFieldOfInvoiceOrdOrSpc(fieldList);
                break;
            // 增值税专用发票
            case "aef_invspclreceiver":
                // The special paper type takes the same list as the ordinary one.
                addFieldOfInvoiceOrdOrSpc(fieldList);
                break;
            case "aef_invtlfreceiver":
                // The aef_invtlfreceiver pool takes its own twenty-name list.
                addFieldOfInvoiceTlf(fieldList);
                break;
            case "aef_atrreceiver":
                // The air itinerary type takes the list from addFieldOfAtr.
                addFieldOfAtr(fieldList);
                break;
            case "aef_raireceiver":
                // The railway type takes the list from addFieldOfRai.
                addFieldOfRai(fieldList);
                break;
            case "aef_ntrevgpmreceiver":
                // The payment-book type takes the list from addFieldOfNtrEv.
                addFieldOfNtrEv(fieldList);
                break;
            //电子增值税普票和增值税专票
            case "aef_einvordreceiver":
            // The electronic types use addFieldOfEInvoiceOrdOrSpc here, which yields the same
            // names as addFieldOfEINV in addSpecialFields.
            case "aef_einvspclreceiver":
                addFieldOfEInvoiceOrdOrSpc(fieldList);
                break;
            //财政票据
            case "aef_efi":
                // Fiscal bills use addFieldOfEfi here, which yields the same names as
                // addFieldOfEFI.
                addFieldOfEfi(fieldList);
                break;
            // An unrecognized type leaves only sourcebillno. A null qType throws
            // NullPointerException at the switch.
            default:
                break;
        }


    }

    /**
     * 根据档案池类型获取序列号的标识
     *
     * @param qType
     * @return
     */
    public static String getNumberPrefixByType(String qType) {
        // The invoice types get five letters because three would collide: aef_invordreceiver and
        // aef_invspclreceiver would both give INV, while five letters give INVOR and INVSP.
        List<String> fiveLetterTypes = Arrays.asList("aef_invordreceiver",
                "aef_invspclreceiver",
                "aef_invtlfreceiver",
                "aef_einvordreceiver",
                "aef_einvspclreceiver");
        String prefix;
        if (fiveLetterTypes.contains(qType)) {
            // Takes the text after the first underscore and keeps its first five characters. For
            // example, aef_einvspclreceiver gives einvspclreceiver, then einvs, which becomes
            // EINVS after uppercasing.
            prefix = qType.split("_")[1].substring(0, 5);
        } else {
            // Every other type keeps three characters. For example, aef_bkrs gives bkr and
            // aef_ntrevgpmreceiver gives ntr. A type without an underscore throws
            // ArrayIndexOutOfBoundsException, and a segment shorter than three characters throws
            // StringIndexOutOfBoundsException.
            prefix = qType.split("_")[1].substring(0, 3);
        }

        // Uppercasing happens after the cut, so aef_efi yields EFI and aef_atrreceiver yields ATR.
        return prefix.toUpperCase();
    }

    /**
     * 通过数据库字段获取编号sql表达式
     *
     * @param qType
     * @return
     */
    public static String getNumberFieldExpr(String qType) {
        // Builds the SQL text, not a value. For aef_bkrs the result is concat('BKR',id), which
        // joins the prefix to each row's id column when the database evaluates it.
        return String.format("concat('%s',%s)", getNumberPrefixByType(qType), "id");
    }
}
