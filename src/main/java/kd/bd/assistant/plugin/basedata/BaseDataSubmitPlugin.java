/*
 * Operation plugin whose field preparation, before-transaction and after-transaction handlers all
 * have empty bodies, so it requests no fields and does nothing around the transaction.
 */
package kd.bd.assistant.plugin.basedata;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

public class BaseDataSubmitPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {

    }

}
