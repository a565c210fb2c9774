// Stand-in for Google+ Person (name and image of the signed-in account).
package com.google.android.gms.plus.model.people;

public class Person {
    private final Name name;
    private final Image image;

    public Person(String givenName, String familyName, String imageUrl) {
        // Always present here, even when holding nulls; the real Person may lack them (hasName,
        // hasImage).
        name = new Name(givenName, familyName);
        image = new Image(imageUrl);
    }

    public Name getName() {
        return name;
    }

    public Image getImage() {
        return image;
    }

    public static class Name {
        private final String givenName;
        private final String familyName;

        Name(String givenName, String familyName) {
            this.givenName = givenName;
            this.familyName = familyName;
        }

        public String getGivenName() {
            return givenName;
        }

        public String getFamilyName() {
            return familyName;
        }
    }

    public static class Image {
        private final String url;

        Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }
}
