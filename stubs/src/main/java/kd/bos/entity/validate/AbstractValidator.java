/*
 * Stand-in for the host platform's SDK: the base of a validator. The host hands it the whole batch,
 * the operation's shared results and its option, then calls validate(); each message fails its
 * data.
 */
package kd.bos.entity.validate;

import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;
    private ValidateContext validateContext;
    private OperateOption option;

    public void initialize(ExtendedDataEntity[] dataEntities, ValidateContext validateContext, OperateOption option) {
        this.dataEntities = dataEntities;
        this.validateContext = validateContext;
        this.option = option;
    }

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public ValidateContext getValidateContext() {
        return validateContext;
    }

    public OperateOption getOption() {
        return option;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        validateContext.getValidateResults().addMessage(dataEntity.getDataEntityIndex(), message);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        addErrorMessage(dataEntity, message);
    }

    /**
     * The data of the batch that already carries an error.
     */
    public List<ExtendedDataEntity> getFalseDataEntities() {
        HashSet<Integer> errorDataIndexs = validateContext.getValidateResults().getErrorDataIndexs();
        return Stream.of(dataEntities).filter(e -> errorDataIndexs.contains(e.getDataEntityIndex())).collect(Collectors.toList());
    }
}
