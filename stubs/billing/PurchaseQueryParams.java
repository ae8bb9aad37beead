package billing;

/** Billing stand-in: which type of purchases to query ("inapp" or "subs"). */
public class PurchaseQueryParams {
    public final String productType;

    private PurchaseQueryParams(String productType) {
        this.productType = productType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String productType;

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        public PurchaseQueryParams build() {
            return new PurchaseQueryParams(productType);
        }
    }
}
