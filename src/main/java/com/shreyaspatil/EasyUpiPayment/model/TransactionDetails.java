package com.shreyaspatil.EasyUpiPayment.model;

/**
 * TransactionDetails contains all data about payment transactionRefId after payment process completed
 * */
public final class TransactionDetails {

    /**
     * Transaction ID
     * */
    private String transactionId;

    /**
     * Response code
     * */
    private String responseCode;

    /**
     * Approval RefNumber
     * */
    private String approvalRefNo;

    /**
     * Transaction status
     * */
    private String status;

    /**
     * Transaction ReferenceId
     * */
    private String transactionRefId;

    /**
     * Stores all five values exactly as given. None of them is checked, so any field may be null.
     */
    public TransactionDetails(String transactionId, String responseCode, String approvalRefNo, String status, String transactionRefId) {
        this.transactionId = transactionId;
        this.responseCode = responseCode;
        this.approvalRefNo = approvalRefNo;
        this.status = status;
        this.transactionRefId = transactionRefId;
    }

    /**
     * @return status of transaction
     * */
    public final String getStatus() {
        return status;
    }

    /**
     * @return all details of transaction as string
     * */
    @Override
    public final String toString() {
        // Null fields print as "null". The field order here differs from the constructor's
        // argument order.
        return "transactionId:" + transactionId +
                ", responseCode:" + responseCode +
                ", transactionRefId:" + transactionRefId +
                ", approvalRefNo:" + approvalRefNo +
                ", status:" + status;
    }
}
